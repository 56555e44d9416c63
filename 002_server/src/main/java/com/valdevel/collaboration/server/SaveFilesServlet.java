/*
 * Turns each pending Save record in the datastore into a GET task on the save-files queue, passing
 * the record's key name as the file id along with its actor and mime type, then deletes that
 * record. A failure on any one record is logged and the loop carries on with the next, so one bad
 * record does not stop the others from being scheduled.
 */
package com.valdevel.collaboration.server;

import com.valdevel.appcore.server.AppCoreServlet;
import com.valdevel.collaboration.server.entity.SaveEntity;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.FetchOptions;
import com.google.appengine.api.datastore.Query;
import com.google.appengine.api.taskqueue.Queue;
import com.google.appengine.api.taskqueue.QueueFactory;
import com.google.appengine.api.taskqueue.TaskOptions;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class SaveFilesServlet extends HttpServlet implements ServerConstants {

	private static final Logger logger = Logger.getLogger(SaveFilesServlet.class.getName());

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException,
			IOException {
		logger.log(Level.INFO, "Scheduling save for all saved requests");
		// The same DBDrive gives the raw datastore for the query and its own delete for removing
		// each record afterwards.
		DBDrive db = (DBDrive) AppCoreServlet.getDB();
		DatastoreService datastore = db.getDatastore();
		final Query query = new Query("Save");
		// asIterable fetches results in batches as the loop advances, so the whole Save kind is
		// never loaded at once.
		Iterable<Entity> entities = datastore.prepare(query).asIterable(FetchOptions.Builder.withDefaults());
		for (Entity entity : entities) {
			SaveEntity saveEntity = new SaveEntity(entity);
			try {
				// The key name serves as the file id, so Save records are expected to be keyed by
				// name rather than by numeric id.
				String fileId = entity.getKey().getName();
				String actor = saveEntity.getActor();
				String mimeType = saveEntity.getMimeType();
				Queue saveFilesQueue = QueueFactory.getQueue(SAVE_FILES_QUEUE);
				saveFilesQueue.add(TaskOptions.Builder.withUrl(SAVE_FILE_TASK).method(TaskOptions.Method.GET)
						.param("id", fileId).param("actor", actor).param("mimeType", mimeType));
				logger.log(Level.INFO, "Save task added for file=" + fileId
						+ ", mimeType=" + mimeType);
				// The pending save request is removed once its task is queued; otherwise it waits
				// for the next run
				db.delete(saveEntity);
			} catch (Throwable t) {
				// Catching Throwable keeps a single failing add or delete from aborting the
				// scheduling of the remaining records.
				logger.log(Level.SEVERE, "Save task add failed", t);
			}
		}
	}
}
