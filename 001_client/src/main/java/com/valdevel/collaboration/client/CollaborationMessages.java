/*
 * Extends the inherited application text set with the strings the collaboration editor shows, read
 * through one accessor each. Most accessors take no arguments and return fixed text. The few that
 * take parameters return text built around the given values. Some entries, such as helpUrl and
 * privacyLinkTarget, return link targets rather than display text, so they can vary with the
 * locale in the same way as labels.
 */
package com.valdevel.collaboration.client;

import com.valdevel.appcore.client.AppCoreMessages;

public interface CollaborationMessages extends AppCoreMessages 
{
	String viewMenu();

  	String fatalRealtimeErrorTitle();
  	String reloadFile();
  	String ignoreError();
  	/**
  	 * Returns the text of an error screen built from the given title and message. Callers pass
  	 * already-resolved strings, for example internalErrorTitle and internalError.
  	 */
  	String errorScreen(String title, String message);
  	String internalErrorTitle();
  	String internalError();

  	/**
  	 * Takes the display name of the collaborator. CollaboratorsPanel posts the result as a chat
  	 * notification whenever a collaborator is added.
  	 */
  	String collaboratorJoined(String displayName);

  	String collaboratorLeft(String displayName);

  	String accountLink();

  	String privacyLink();

  	String privacyLinkTarget();

  	String viewProfile();

  	String fileMenu();

  	String shareItem();

  	String shareFileHintTitle();

  	String shareFileHint();

  	String rename();

  	String renameItem();

  	String copyItem();

  	String renameFileTask();

  	String renameFileTitle();

  	String renameFilePrompt();

  	String editMenu();

  	String fileChangedOnDiskTitle();

  	String fileChangedOnDisk();

  	String loadChanges();

  	String ignoreChanges();

  	String save();

  	String saving();

  	String saveFileTask();

  	String saved();

  	String loadTagsTask();

  	String popularTags();

  	String publishExampleTitle();

  	String publish();

  	String publishExamplePrompt();

  	String preview();

  	String exampleNamePrompt();

  	String exampleDescriptionPrompt();

  	String exampleTagsPrompt();

  	String examplePreviewUrlPrompt();

  	String exampleThumbnailUrlPrompt();

  	String exampleTopImageUrlPrompt();

  	String exampleVideoIdPrompt();

  	String exampleHelpUrlPrompt();

  	String examplePricingUrlPrompt();

  	String undo();

  	String redo();

  	String applicationHelp();

  	String helpMenu();

  	String userForum();

  	String community();

  	String reportIssue();

  	/**
  	 * This and the three URL accessors after it return link addresses rather than labels, so each
  	 * locale can point to its own help, forum, community and issue pages.
  	 */
  	String helpUrl();

  	String userForumUrl();

  	String communityUrl();

  	String reportIssueUrl();

  	String enterTagsHint();

  	String moveToFolder();

  	String pickFolderTitle();

  	String moveToFolderTask();

  	String publishExample();

  	String publishExampleTask();

  	String examplePublished();

  	String examplePublishedTitle();

  	String openGallery();

  	String license();

  	String undockTooltip();

  	String closeSidebarTooltip();

  	String loadRevisionsTask();

  	String revisions();

  	String showRevisions();

  	String getRevisionTask();

  	String restoreRevision();

  	String privacySettings();

  	/**
  	 * Takes both the display name and the email address, so the tooltip can show either or both.
  	 */
  	String photoTooltip(String displayName, String email);

  	String runCommandsTask();

  	String goToHomescreen();

  	String fileIsInTrash();

  	String fileIsInTrashPrompt();

  	String takeOutOfTrash();

  	String takeOutOfTrashTask();

  	String fileDeletedForever();

  	String fileDeletedForeverPrompt();

  	String descriptionPrompt();

  	String namePrompt();

  	String share();

    String syncSaveTitle();

    String syncSaveStarting();

    String syncSaveSaving();

    String syncSaveWaitForSaved();

    String chooseSameFile();

}
