/*
 * Builds the page data for the start and file pages. On each page it renders, it queues a GET task
 * to the notifications URL for the signed-in user. On a file page it also fetches the file's
 * metadata from Drive and passes its name, owner, edit right, description, type and last change to
 * the page script. getModuleName and addUserKeys both decide by the /file/ prefix, so they must
 * stay in step.
 */
package com.valdevel.collaboration.server;

import com.valdevel.appcore.server.entities.AccountEntity;
import com.valdevel.appcore.shared.Scope;
import com.google.api.services.drive.model.File;
import com.google.appengine.api.taskqueue.QueueFactory;
import com.google.appengine.api.taskqueue.TaskOptions;
import com.google.appengine.api.users.UserServiceFactory;

import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

/**
 * The program's pages: the start page at / and /apps/NAME, the file page at /file/[FOLDERID/]FILEID.
 */
@SuppressWarnings("serial")
public class CollaborationServlet extends Collaboration {

	@Override
	protected Scope getScope() {
		return DRIVE_SCOPE;
	}

	@Override
	protected String getStylesheet() {
		return "/collaboration.css";
	}

	@Override
	protected String getModuleName(HttpServletRequest req) {
		return isFilePage(req) ? "filepage" : "startpage";
	}

	private boolean isFilePage(HttpServletRequest req) {
		return req.getRequestURI().startsWith("/file/");
	}

	@Override
	protected void addUserKeys(HttpServletRequest req, AccountEntity account, Map<String, String> user)
			throws Exception {
		State state = getState(req);
		// With no state or no folder the key is set to an empty string, so it is always present in
		// the page's user object.
		user.put(DRIVE_PARENT_ID, state == null || state.folderId == null ? "" : state.folderId);
		// the user's changes in Drive reach the open pages through a watch that NotificationsServlet sets up
		QueueFactory.getQueue(SAVE_FILES_QUEUE).add(TaskOptions.Builder.withUrl(NOTIFICATIONS_TASK).method(TaskOptions.Method.GET)
				.param(PARAMETER_ACTOR, account.getEmail()).param(PARAMETER_DRIVE_CALLBACK, getRedirectUrlFromRequest(req) + NOTIFICATIONS_TASK));
		// The start page stops here, and the file-only keys below are left out of its user object.
		if (!isFilePage(req)) {
			return;
		}
		// For /file/ URLs getState must return a state with at least one id. The first id is the
		// file shown.
		String fileId = state.ids.iterator().next();
		// setFields asks Drive only for the listed fields, so the file's other getters return
		// null. Owners and capabilities are limited to the sub-fields named in parentheses.
		File file = getDB().getDrive(account, DRIVE_FILE_SCOPE).files().get(fileId).setSupportsTeamDrives(true)
				.setFields("name,description,mimeType,owners(emailAddress),capabilities(canEdit),"
						+ "lastModifyingUser(displayName),modifiedTime").execute();
		user.put(DRIVE_ACTION, state.action);
		user.put(DRIVE_FILE_ID, fileId);
		// Each page load gets a new random id, so two tabs of one user count as two pages in
		// DBCore's presence list.
		user.put("uiChannel", UUID.randomUUID().toString());
		user.put("admin", String.valueOf(UserServiceFactory.getUserService().isUserAdmin()));
		// Only the first owner is passed on, and a file with no owners gives an empty string.
		user.put("owner", file.getOwners() == null ? "" : file.getOwners().get(0).getEmailAddress());
		// canEdit is a Boolean that may be null, so the file is editable only when it is
		// explicitly true.
		user.put("editable", String.valueOf(file.getCapabilities() != null
				&& Boolean.TRUE.equals(file.getCapabilities().getCanEdit())));
		user.put("embedded", String.valueOf("true".equals(req.getParameter("embedded"))));
		user.put("name", file.getName());
		user.put("description", file.getDescription() == null ? "" : file.getDescription());
		user.put("mimeType", file.getMimeType());
		user.put("lastModifyingUser", file.getLastModifyingUser() == null ? "" : file.getLastModifyingUser().getDisplayName());
		// Sent as milliseconds since the epoch, written as a decimal string.
		user.put("modifiedTime", String.valueOf(file.getModifiedTime().getValue()));
	}
}
