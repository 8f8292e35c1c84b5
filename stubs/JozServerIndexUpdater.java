// Stand-in for the joz server's live index updater. The joz server is not part of this project;
// this plain replacement keeps, for each index and key, the set of product handles, and prints
// each line it is handed with the number of handles that key then holds.

import com.telrinia.jic.joz.IJozIndexUpdater;
import com.telrinia.jic.joz.PersistantIndexLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JozServerIndexUpdater implements IJozIndexUpdater {

	// One handle for each product id
	private final Map<Long, Object> handles = new HashMap<Long, Object>();

	// "<index>\t<key>" to the handles of its products
	private final Map<String, Set<Object>> keys = new HashMap<String, Set<Object>>();

	public Object getHandle(long nProdId) {
		return handles.get(nProdId);
	}

	public Object createNewHandle(long nProdId, boolean bDebug) {
		Object handle = "product " + nProdId;
		handles.put(nProdId, handle);
		return handle;
	}

	public void handleLine(String sLine, String sName, ArrayList<Object> lineHandles, PersistantIndexLine.IndexOperation op, boolean bDebug, boolean hotload) {
		Set<Object> keyHandles = keys.computeIfAbsent(sName + "\t" + sLine.split("\t")[2], k -> new HashSet<Object>());
		if (op == PersistantIndexLine.IndexOperation.ADD)
			keyHandles.addAll(lineHandles);
		else
			keyHandles.removeAll(lineHandles);
		System.out.println(sLine + "  -> " + keyHandles.size() + " handles");
	}

	public void setProdIds(ArrayList<Long> prodIds) {
		for (Long id : prodIds) {
			if (getHandle(id) == null)
				createNewHandle(id, false);
		}
	}

	public StringBuffer getBuffer() {
		return null;
	}
}
