package kd.bos.example;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.TreeListView;

/**
 * The form-session mode of the start: opens a form with its plugin as the platform's form engine
 * does, replays a person's actions and prints what the view shows after each.
 * <pre>
 *   --form FORMID PLUGINCLASS [--param KEY=VALUE]... ACTION... [--query SQL]...
 * </pre>
 * Actions, each word one argument:
 * <pre>
 *   set FIELD VALUE            set a field (a basedata field by id; "" clears it)
 *   click ITEM                 click a toolbar item (of the form, the list or the tree)
 *   event CONTROL NAME ARGS    a custom control raises an event
 *   f7 FIELD                   open the selection list of a basedata field
 *   expand NODE / focus NODE   expand / click a tree node
 *   search                     click the search button of the list's filter container
 *   op KEY PK[,PK]...          run an operation on list rows
 *   save FORMID JSON           fill in and save an opened bill form (JSON: field values)
 *   close FORMID JSON          close an opened form returning data (a list: JSON array of keys; null)
 *   confirm Yes|No             answer the confirm box
 *   hyperlink PK / row PK      click the hyperlink of a list row / the row
 * </pre>
 */
public class FormSession {
    private static final Map<String, Integer> ARITY = new LinkedHashMap<>();

    static {
        for (String verb : new String[]{"search"}) {
            ARITY.put(verb, 0);
        }
        for (String verb : new String[]{"click", "f7", "expand", "focus", "confirm", "hyperlink", "row"}) {
            ARITY.put(verb, 1);
        }
        for (String verb : new String[]{"set", "op", "save", "close"}) {
            ARITY.put(verb, 2);
        }
        ARITY.put("event", 3);
    }

    private FormSession() {
    }

    static int run(List<String> args, List<String> queries) throws Exception {
        if (args.size() < 2) {
            System.err.println("usage: --form FORMID PLUGINCLASS [--param KEY=VALUE]... ACTION...");
            return 2;
        }
        Class<? extends AbstractFormPlugin> pluginClass = Class.forName(args.get(1)).asSubclass(AbstractFormPlugin.class);
        Map<String, Object> params = new LinkedHashMap<>();
        int i = 2;
        while (i + 1 < args.size() && "--param".equals(args.get(i))) {
            String[] pair = args.get(i + 1).split("=", 2);
            params.put(pair[0], pair[1]);
            i += 2;
        }
        int code = 0;
        try {
            FormView view = FormView.open(args.get(0), pluginClass, params);
            System.out.println("open " + args.get(0) + " " + params);
            System.out.print(view.describe());
            while (i < args.size()) {
                String verb = args.get(i);
                Integer arity = ARITY.get(verb);
                if (arity == null || i + arity >= args.size()) {
                    throw new IllegalArgumentException("unknown action or missing words: " + args.subList(i, args.size()));
                }
                List<String> words = args.subList(i + 1, i + 1 + arity);
                i += 1 + arity;
                System.out.println(String.join(" ", args.subList(i - 1 - arity, i)));
                perform(view, verb, words);
                System.out.print(view.describe());
            }
        } catch (RuntimeException e) {
            System.out.println("threw " + e.getClass().getName() + ": " + e.getMessage());
            code = 1;
        }
        Main.printQueries(queries);
        return code;
    }

    @SuppressWarnings("unchecked")
    private static void perform(FormView view, String verb, List<String> words) {
        switch (verb) {
            case "set":
                view.setValue(words.get(0), words.get(1));
                break;
            case "click":
                view.clickItem(words.get(0));
                break;
            case "event":
                view.customEvent(words.get(0), words.get(1), words.get(2));
                break;
            case "f7":
                view.openF7(words.get(0));
                break;
            case "op":
                view.doOperation(words.get(0), Arrays.stream(words.get(1).split(",")).map(Long::valueOf).toArray());
                break;
            case "save":
                view.saveForm(words.get(0), JSON.parseObject(words.get(1), Map.class));
                break;
            case "close":
                view.closeForm(words.get(0), JSON.parse(words.get(1)));
                break;
            case "confirm":
                view.answerConfirm(MessageBoxResult.valueOf(words.get(0)));
                break;
            default:
                performOnList((TreeListView) view, verb, words);
        }
    }

    private static void performOnList(TreeListView view, String verb, List<String> words) {
        switch (verb) {
            case "expand":
                view.expandNode(words.get(0));
                break;
            case "focus":
                view.clickNode(words.get(0));
                break;
            case "search":
                view.search();
                break;
            case "hyperlink":
                view.clickHyperLink(Long.parseLong(words.get(0)));
                break;
            default:
                view.clickRow(Long.parseLong(words.get(0)));
        }
    }
}
