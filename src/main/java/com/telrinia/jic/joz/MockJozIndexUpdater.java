/*
 * Implements the index updater with no behaviour: handle lookups, handle creation and buffer
 * requests return null, while line and product-ID updates are ignored.
 */
package com.telrinia.jic.joz;

import java.util.ArrayList;

public class MockJozIndexUpdater implements IJozIndexUpdater {
	
	public Object getHandle(long nProdId) {
		return null;
	}

	public Object createNewHandle(long nProdId, boolean bDebug) {
		return null;
	}

	/**
	 * The line is ignored whatever the operation, so the handles list passed in is left unchanged.
	 */
	public void handleLine(String sLine, String sName,
			ArrayList<Object> handles, PersistantIndexLine.IndexOperation op, boolean bDebug,
			boolean hotload) {
	}

	public void setProdIds(ArrayList<Long> prodIds) {
	}

	public StringBuffer getBuffer() {
		return null;
	}

}
