package com.telrinia.jic.joz;

import com.telrinia.content.TaxonomyProvider;
import com.telrinia.content.data.impl.AdvertiserTaxonomyMapperImpl;
import com.telrinia.jic.IndexCreationException;
import com.telrinia.jic.JICProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Creates the joz index of a provider: for each index (column) and key (value), the product ids
 * to add, or with an old file the ids to add and to delete. The lines are written in chunks of
 * <name>_<n>.jozd files and handed to the updater of JICProperties.
 *
 */
public class ProviderIndexCreator {
	private static final Logger log = Logger.getLogger(ProviderIndexCreator.class);

	// The index whose keys are taxonomy ids
	private static final String CATEGORY_INDEX = "category";

	private String name;
	private String indexDir;
	private File currFile;
	private File oldFile;
	private int maxLinesPerChunk;

	/**
	 * @param name <provider>_<mupNum>, the prefix of the chunk files
	 * @param indexDir Destination of the chunk files
	 * @param currFile The current mup file
	 * @param oldFile The previous mup file, or null
	 * @param maxLinesPerChunk The most lines a chunk file holds
	 */
	public ProviderIndexCreator(String name, String indexDir, File currFile, File oldFile, int maxLinesPerChunk) {
		this.name = name;
		this.indexDir = indexDir;
		this.currFile = currFile;
		this.oldFile = oldFile;
		this.maxLinesPerChunk = maxLinesPerChunk;
	}

	public void createIndicesForProvider() throws IndexCreationException {
		TaxonomyProvider taxonomy = AdvertiserTaxonomyMapperImpl.getInstance().getTaxonomy(name.substring(0, name.lastIndexOf('_')));
		ArrayList<Long> prodIds = new ArrayList<Long>();
		TreeMap<String, TreeSet<Long>> curr = readKeys(currFile, taxonomy, prodIds);
		TreeMap<String, TreeSet<Long>> old = oldFile == null ? new TreeMap<String, TreeSet<Long>>() : readKeys(oldFile, taxonomy, new ArrayList<Long>());

		// "<index>\t<key>" sorts by index, then key
		TreeSet<String> indexKeys = new TreeSet<String>(curr.keySet());
		indexKeys.addAll(old.keySet());
		List<PersistantIndexLine> lines = new ArrayList<PersistantIndexLine>();
		for (String indexKey : indexKeys) {
			String[] parts = indexKey.split("\t", 2);
			TreeSet<Long> now = curr.getOrDefault(indexKey, new TreeSet<Long>());
			TreeSet<Long> before = old.getOrDefault(indexKey, new TreeSet<Long>());
			TreeSet<Long> added = new TreeSet<Long>(now);
			added.removeAll(before);
			TreeSet<Long> deleted = new TreeSet<Long>(before);
			deleted.removeAll(now);
			if (!added.isEmpty())
				lines.add(new PersistantIndexLine(PersistantIndexLine.IndexOperation.ADD, parts[0], parts[1], added));
			if (!deleted.isEmpty())
				lines.add(new PersistantIndexLine(PersistantIndexLine.IndexOperation.DELETE, parts[0], parts[1], deleted));
		}

		JICProperties props = JICProperties.getInstance();
		IJozIndexUpdater updater = props.getUpdater();
		boolean debug = props.isbDebug();
		boolean hotload = props.isbHotload();
		updater.setProdIds(prodIds);
		for (int n = 0; n * maxLinesPerChunk < lines.size(); n++) {
			StringBuffer chunk = updater.getBuffer();
			if (chunk == null)
				chunk = new StringBuffer();
			else
				chunk.setLength(0);
			for (PersistantIndexLine line : lines.subList(n * maxLinesPerChunk, Math.min((n + 1) * maxLinesPerChunk, lines.size()))) {
				ArrayList<Object> handles = new ArrayList<Object>();
				for (Long id : line.prodIds) {
					Object handle = updater.getHandle(id);
					handles.add(handle != null ? handle : updater.createNewHandle(id, debug));
				}
				String text = line.toString();
				updater.handleLine(text, line.index, handles, line.operation, debug, hotload);
				chunk.append(text).append('\n');
			}
			File chunkFile = new File(indexDir, name + "_" + n + ".jozd");
			try {
				Files.write(chunkFile.toPath(), chunk.toString().getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new IndexCreationException("Cannot write joz index file " + chunkFile, e);
			}
		}
	}

	/**
	 * Reads a mup file: the product ids in order into prodIds, and for each "<index>\t<key>" the
	 * ids of the products that have it.
	 */
	private TreeMap<String, TreeSet<Long>> readKeys(File file, TaxonomyProvider taxonomy, List<Long> prodIds) throws IndexCreationException {
		TreeMap<String, TreeSet<Long>> keys = new TreeMap<String, TreeSet<Long>>();
		try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			String[] header = in.readLine().split("\t");
			String line;
			while ((line = in.readLine()) != null) {
				String[] cols = line.split("\t", -1);
				Long id = Long.valueOf(cols[0]);
				prodIds.add(id);
				for (int i = 1; i < header.length && i < cols.length; i++) {
					String key = cols[i];
					if (key.isEmpty())
						continue;
					if (CATEGORY_INDEX.equals(header[i])) {
						key = taxonomy.getCategoryId(cols[i]);
						if (key == null) {
							log.warn("Category '" + cols[i] + "' of product " + id + " is not in the taxonomy, not indexed");
							continue;
						}
					}
					keys.computeIfAbsent(header[i] + "\t" + key, k -> new TreeSet<Long>()).add(id);
				}
			}
		} catch (IOException e) {
			throw new IndexCreationException("Cannot read mup file " + file, e);
		} catch (NumberFormatException e) {
			throw new IndexCreationException("Product id is not a number in " + file, e);
		}
		return keys;
	}
}
