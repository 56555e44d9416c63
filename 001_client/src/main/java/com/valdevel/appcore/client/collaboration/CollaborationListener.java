package com.valdevel.appcore.client.collaboration;

import java.util.List;

/**
 * Told who has a channel open: everyone at first, then who joins and who leaves.
 */
public interface CollaborationListener {
	void setCollaborators(Collaborator me, List<Collaborator> collaborators);

	void addCollaborator(Collaborator collaborator);

	void removeCollaborator(Collaborator collaborator);
}
