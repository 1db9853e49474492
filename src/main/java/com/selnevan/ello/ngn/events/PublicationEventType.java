package com.selnevan.ello.ngn.events;

/**
 * Events of a publication (PUBLISH) session.
 */
public enum PublicationEventType {
	PUBLICATION_INPROGRESS, PUBLICATION_OK, PUBLICATION_NOK, UNPUBLICATION_INPROGRESS, UNPUBLICATION_OK,
	UNPUBLICATION_NOK
}
