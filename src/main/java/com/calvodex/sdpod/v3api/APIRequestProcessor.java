/*
 * Runs one v3 API call. It fills in the caller and the parsed path when they are missing, pushes
 * the call as current and has the entity's handler run it. It then commits, rolls back or rolls
 * back to a savepoint, according to the final status of the response. Exceptions from the handler
 * become a failed response instead of escaping, and the call is always popped from the context.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The pipeline of every v3 API call, from the servlet or from the program itself: the call becomes
 * the current one, its entity's handler runs it in a transaction (a savepoint when one is already
 * open, as for a sub-request), and a failed call is rolled back.
 */
public class APIRequestProcessor {

    private static Logger logger = Logger.getLogger(APIRequestProcessor.class.getName());

    public static void process(APIRequest request) {
        // This is read before enter, so it takes the user of the enclosing call, or the signed-in
        // user outside the API.
        if (request.userId == null) {
            request.userId = APIContext.getLoggedInUserId();
        }
        if (request.uriContext == null) {
            URIParseResult uri = new URIParseResult();
            uri.firstTokenInPath = request.firstTokenInPath;
            uri.entity = request.entity;
            uri.entityId = request.entityId;
            uri.navigationInfo = request.navigationInfo;
            uri.convenienceOperationName = request.convenienceOperationName;
            uri.convenienceOperationParam = request.convenienceOperationParam;
            request.uriContext = uri;
        }
        RelationalAPI api = RelationalAPI.getInstance();
        // Decided before any work: when a transaction is already open, this call only sets a
        // savepoint, so a nested call never commits the outer transaction.
        boolean ownTransaction = !api.isInTransaction();
        APIContext.enter(request);
        try {
            Connection connection = null;
            Savepoint savepoint = null;
            if (ownTransaction) {
                api.beginTransaction();
            } else {
                connection = api.getConnection();
                savepoint = connection.setSavepoint();
            }
            try {
                request.entity.getHandlerInstance().handleAPICall(request);
            } catch (Exception e) {
                fail(request, e);
            }
            // A handler may set only result, only er, or neither; these two steps make both
            // non-null, so the status check never sees null.
            if (request.er == null) {
                request.er = request.result != null ? request.result.er : new EntityOrRelationshipResponse(request.entity.getResponseName());
            }
            if (request.result == null) {
                request.result = new APIResult(request.er);
            }
            boolean failed = request.er.getFinalStatus() == MessageType.FAILED;
            if (ownTransaction) {
                if (failed) {
                    api.rollbackTransaction();
                } else {
                    api.commitTransaction();
                }
            } else if (failed) {
                // Only the work of this call is undone; the outer transaction stays open for its
                // owner to commit or roll back.
                connection.rollback(savepoint);
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "The transaction of the call failed", e);
            fail(request, e);
            // When nested, the failure stays in the response and the outer owner decides; the
            // processor rolls back only a transaction it began.
            if (ownTransaction) {
                try {
                    api.rollbackTransaction();
                } catch (SQLException rollback) {
                    logger.log(Level.SEVERE, "Rollback failed", rollback);
                }
            }
        } finally {
            APIContext.exit();
        }
    }

    /**
     * Replaces any response the handler built, keeping none of its data or messages.
     */
    private static void fail(APIRequest request, Exception e) {
        EntityMessages messages = new EntityMessages();
        messages.addFailure(e);
        request.er = new EntityOrRelationshipResponse(request.entity.getResponseName());
        request.er.setMessages(messages);
        request.result = new APIResult(request.er);
    }
}
