/*
 * Wraps caller work in begin and commit on RelationalAPI, and on any Exception rolls back and
 * rethrows it. The second overload hands the failure to a callback instead of throwing.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs work in one database transaction: committed when it returns, rolled back when it throws.
 */
public class SDTxHandler {

    private static Logger logger = Logger.getLogger(SDTxHandler.class.getName());

    public interface Transaction {
        void execute() throws Exception;
    }

    public static void runInTransaction(Transaction work) throws Exception {
        RelationalAPI api = RelationalAPI.getInstance();
        api.beginTransaction();
        try {
            work.execute();
            // Commit sits inside the try, so a failing commit is rolled back and rethrown just
            // like a failure of the work itself.
            api.commitTransaction();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Transaction rolled back: {0}", e.getMessage());
            api.rollbackTransaction();
            throw e;
        }
    }

    /** Runs the work in a transaction; a failure is rolled back and handed to the failure handler. */
    public static void runInTransaction(Transaction work, Consumer<Exception> onFailure) {
        try {
            runInTransaction(work);
        } catch (Exception e) {
            // The exception is not rethrown, so onFailure must not be null when the work can fail.
            onFailure.accept(e);
        }
    }
}
