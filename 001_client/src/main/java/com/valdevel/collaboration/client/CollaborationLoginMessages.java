/*
 * Extends the inherited login text set with one String accessor for each label, tooltip, task name
 * and prompt of the sign-in and example screens. Only copyProjectFilesPrompt takes an argument:
 * the project name to place in its text. signout is declared again with @Override, so
 * implementations of this interface are still bound by the parent's contract for it.
 */
package com.valdevel.collaboration.client;

import com.valdevel.appcore.client.LoginMessages;

public interface CollaborationLoginMessages extends LoginMessages
{
  String accountLink();

  String privacyLink();

  String privacyLinkTarget();

  String viewProfile();

  @Override
  String signout();

  String previewExample();

  String viewExampleTooltip();

  String getExamplesTask();

  String loadMoreExamples();

  String removeExample();

  String removeExampleTooltip();

  String confirmRemoveExampleTitle();

  String confirmRemoveExample();

  String removeExampleTask();

  String copyExample();

  String copyExampleTooltip();

  String today();

  String yesterday();

  String previous7();

  String previous30();

  String earlier();

  String searchPlaceholder();

  String searchResults();

  String noSearchResults();

  String startNewDocument();

  String more();

  String copyProjectPrompt();

  String ownedByAnyone();

  String ownedByMe();

  String notOwnedByMe();

  String lastOpenedByMe();

  String copyProjectTitle();

  String preparingCopyTitle();

  String preparingCopy();

  String copyProjectTask();

  String copyProjectFilesTitle();

  String copyProjectFilesPrompt(String projectName);

  String copy();

}
