/*
 * Runs one job from the command line. main scans the arguments once, running each --data script
 * and setting the --user as they come, and collecting every --query. It then either hands the rest
 * to FormSession.run for --form, or resolves CLASS and METHOD by reflection in call, which picks
 * an overload through convertAll and convert. The result goes to print, the collected queries run
 * afterwards through printQueries, and the process exits with 0, with 1 when the job threw, or
 * with 2 on a usage error.
 */
package kd.bos.example;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * The start: does the host's part and no more. It loads data files into the stand-in database,
 * sets the current user, then calls a job the way the platform does:
 * <pre>
 *   [--data FILE]... [--user ID] CLASS METHOD|new [ARG]... [--query SQL]...
 * </pre>
 * METHOD is a static method, or an instance method called on a new instance; "new" calls a
 * constructor. Arguments are text: numbers, strings, JSON for lists, sets, maps, beans and
 * arrays, names for enums, "null" for null. An overload is picked by argument count, then by
 * which arguments convert. The returned value's class and the value as JSON are printed, then the
 * rows of each --query.
 */
public class Main {
    /**
     * Marks a void method's return, so print can tell it from a method that returned null.
     */
    private static final Object VOID = new Object();

    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>();
        List<String> queries = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--data":
                    // Flags are handled in argument order, so scripts run in the order given and
                    // before the job. Each flag consumes the next argument through ++i.
                    DB.runScript(new String(Files.readAllBytes(Paths.get(args[++i])), StandardCharsets.UTF_8));
                    break;
                case "--user":
                    RequestContext.get().setCurrUserId(Long.parseLong(args[++i]));
                    break;
                case "--query":
                    // Queries are only collected here and run after the job, so they show its
                    // effect on the data.
                    queries.add(args[++i]);
                    break;
                default:
                    // All other arguments keep their order and form CLASS, METHOD and the job's
                    // arguments, so flags may sit anywhere among them.
                    rest.add(args[i]);
            }
        }
        if (!rest.isEmpty() && "--form".equals(rest.get(0))) {
            // System.exit ends the process here, so the reflective path below never runs for a
            // form session.
            System.exit(FormSession.run(rest.subList(1, rest.size()), queries));
        }
        if (rest.size() < 2) {
            System.err.println("usage: [--data FILE]... [--user ID] CLASS METHOD|new [ARG]... [--query SQL]...");
            System.exit(2);
        }
        int code = 0;
        try {
            Object result = call(rest.get(0), rest.get(1), rest.subList(2, rest.size()));
            print(result);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            System.out.println("threw " + cause.getClass().getName() + ": " + cause.getMessage());
            code = 1;
        }
        printQueries(queries);
        System.exit(code);
    }

    /** Prints the rows of each query. */
    static void printQueries(List<String> queries) {
        for (String sql : queries) {
            System.out.println("query: " + sql);
            // Each query runs on DBRoute.base, and try-with-resources closes the data set after
            // its rows are printed.
            try (DataSet ds = DB.queryDataSet("example", DBRoute.base, sql)) {
                for (Row row : ds) {
                    System.out.println("  " + row);
                }
            }
        }
    }

    static Object call(String className, String methodName, List<String> args) throws Exception {
        Class<?> clazz = Class.forName(className);
        List<Executable> candidates = new ArrayList<>();
        if ("new".equals(methodName)) {
            // getConstructors and getMethods return public members only, with getMethods including
            // inherited ones. Their order is unspecified, so when two overloads of the same count
            // both convert, which one runs depends on that order.
            for (Constructor<?> c : clazz.getConstructors()) {
                candidates.add(c);
            }
        } else {
            for (Method m : clazz.getMethods()) {
                if (m.getName().equals(methodName)) {
                    candidates.add(m);
                }
            }
        }
        for (Executable e : candidates) {
            if (e.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = convertAll(e, args);
            // A null array means some argument did not convert, so the next overload is tried.
            if (values == null) {
                continue;
            }
            if (e instanceof Constructor) {
                return ((Constructor<?>) e).newInstance(values);
            }
            Method m = (Method) e;
            // An instance method runs on a fresh object made by the no-argument constructor on
            // every call.
            Object target = Modifier.isStatic(m.getModifiers()) ? null : clazz.getDeclaredConstructor().newInstance();
            Object result = m.invoke(target, values);
            return m.getReturnType() == void.class ? VOID : result;
        }
        throw new IllegalArgumentException("no " + methodName + " of " + className + " takes " + args);
    }

    private static Object[] convertAll(Executable e, List<String> args) {
        Class<?>[] types = e.getParameterTypes();
        Type[] generic = e.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            try {
                values[i] = convert(args.get(i), types[i], generic[i]);
            } catch (RuntimeException ex) {
                // Any parse failure, such as a NumberFormatException, rejects the whole overload
                // instead of stopping the run.
                return null;
            }
        }
        return values;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(String text, Class<?> type, Type generic) {
        // "null" becomes null only for reference types. For a long parameter it falls through to
        // Long.parseLong, which throws, rejecting that overload.
        if ("null".equals(text) && !type.isPrimitive()) {
            return null;
        }
        // An Object parameter takes the raw text, so it accepts every argument.
        if (type == String.class || type == Object.class) {
            return text;
        }
        if (type == long.class || type == Long.class) {
            return Long.parseLong(text);
        }
        if (type == int.class || type == Integer.class) {
            return Integer.parseInt(text);
        }
        if (type == boolean.class || type == Boolean.class) {
            // Boolean.parseBoolean gives false for any other text, so without this check "5201"
            // would convert to false and the overload would be accepted.
            if (!"true".equals(text) && !"false".equals(text)) {
                throw new IllegalArgumentException(text);
            }
            return Boolean.parseBoolean(text);
        }
        if (type == double.class || type == Double.class) {
            return Double.parseDouble(text);
        }
        if (type == StringBuilder.class) {
            return new StringBuilder(text);
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, text);
        }
        // Passing the generic type lets fastjson convert elements too, so "[1,2]" for a List<Long>
        // parameter yields Longs.
        Object value = JSON.parseObject(text, generic);
        // A null parse result is treated as a failed conversion.
        if (value == null) {
            throw new IllegalArgumentException(text);
        }
        return value;
    }

    static void print(Object result) {
        if (result == VOID || result == null) {
            System.out.println(result == VOID ? "returned (void)" : "result: null");
            return;
        }
        System.out.println("result: " + result.getClass().getName());
        String json;
        try {
            // MapSortField orders map keys, so the printed JSON does not depend on map iteration
            // order.
            json = JSON.toJSONString(result, SerializerFeature.PrettyFormat, SerializerFeature.MapSortField);
        } catch (RuntimeException e) {
            // Falls back to toString when serialization throws.
            json = String.valueOf(result);
        }
        System.out.println(json);
        // Objects from kd.bos.orm.query also print their text form, since the JSON shows only
        // their bean properties.
        if (result.getClass().getName().startsWith("kd.bos.orm.query")) {
            System.out.println("filter: " + result);
        }
    }
}
