/*
 * Runs one parameterised statement over many parameter rows by cutting the rows into batches with
 * split and passing each batch to DB.executeBatch. asyncInsertThrowE sends every batch to a shared
 * four-thread pool and then waits for them in submission order, while syncInsert runs the batches
 * one after another on the caller's thread.
 */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 批量执行SQL的工具类：按批次执行同一条带参数的SQL（每个参数数组执行一次）。
 */
public class SqlUtil {

    private static final Log log = LogFactory.getLog(SqlUtil.class);

    /**
     * Static and shared by every caller, so at most four batches run at once across all concurrent
     * calls.
     */
    private static final ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_SqlUtil_Pool", 4);

    /**
     * 异步分批执行，等待所有批次完成；任一批次失败则抛出异常。
     *
     * @param params    每行一组参数，按占位符顺序
     * @param sql       插入语句
     * @param batchSize 每批行数
     * @param route     数据库路由
     */
    public static void asyncInsertThrowE(List<Object[]> params, String sql, int batchSize, DBRoute route) {
        List<Future<Object>> futures = new ArrayList<>();
        // All batches are submitted before any wait, so they may run and finish in any order.
        for (List<Object[]> batch : split(params, batchSize)) {
            futures.add(pool.submit(() -> DB.executeBatch(route, sql, batch)));
        }
        for (Future<Object> future : futures) {
            try {
                // Waits in submission order; the first failure throws at once and later futures
                // are not awaited.
                future.get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into a business
                // exception.
                Thread.currentThread().interrupt();
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                log.warn("SqlUtil.asyncInsertThrowE error: " + sql, cause);
                // Runtime exceptions from a batch are rethrown unchanged; other causes are
                // wrapped, with String.valueOf turning a null message into "null".
                throw cause instanceof RuntimeException ? (RuntimeException) cause
                        : new KDBizException(new ErrorCode("0", String.valueOf(cause.getMessage())));
            }
        }
    }

    /**
     * 同步分批执行。
     *
     * @param throwE 失败时是否抛出异常；为 false 时只记录日志
     */
    public static void syncInsert(List<Object[]> params, String sql, int batchSize, DBRoute route, boolean throwE) {
        try {
            for (List<Object[]> batch : split(params, batchSize)) {
                // Batches run in order; a failure stops the loop, and batches already executed are
                // not undone here.
                DB.executeBatch(route, sql, batch);
            }
        } catch (RuntimeException e) {
            log.warn("SqlUtil.syncInsert error: " + sql, e);
            // With throwE false the failure is only logged and the caller cannot tell it happened.
            if (throwE) {
                throw e;
            }
        }
    }

    private static List<List<Object[]>> split(List<Object[]> params, int batchSize) {
        List<List<Object[]>> batches = new ArrayList<>();
        // Null params give no batches, so both callers execute nothing.
        if (params == null) {
            return batches;
        }
        // A batchSize of zero or less puts every row in a single batch. Example: 2500 rows with
        // batchSize 1000 give batches of 1000, 1000 and 500.
        int size = batchSize <= 0 ? params.size() : batchSize;
        for (int i = 0; i < params.size(); i += size) {
            // Copies each sublist so that a batch does not depend on the source list after it is
            // handed to another thread.
            batches.add(new ArrayList<>(params.subList(i, Math.min(i + size, params.size()))));
        }
        return batches;
    }
}
