/*
 * The contract each application document meets: an id set from outside, a name, a content copy for
 * change checks, a copy with its own identity, a hook called after loading, and a verify step that
 * adds messages to Concerns.
 */
package com.oe.common.model;

import com.oe.common.framework.Concerns;

/**
 * A document of the application that uses this library. equals compares content: the dirty check
 * compares the live document with its documentCopy().
 */
public interface IClientDocument {

	ClientDocumentId getClientDocumentId();

	void setClientDocumentId(ClientDocumentId id);

	String documentGetName();

	void documentSetName(String name);

	/** A snapshot for the dirty check. */
	IClientDocument documentCopy();

	/** A copy with its own identity, for Save As. */
	IClientDocument uniqueCopy() throws Exception;

	void onAfterLoad();

	void verify(Concerns concerns);
}
