package com.telrinia.content.impl.file;

import com.telrinia.content.TaxonomyProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Taxonomy read from the taxonomy files of a directory: UTF-8 lines "<id><TAB><category name>".
 *
 */
public class FileTaxonomyProvider implements TaxonomyProvider
{
    private static final String TAXONOMY_FILE_PREFIX = "US_Telrinia-Taxonomy_";

    private final Map<String, String> categoryIds = new HashMap<String, String>();

    /**
     * Reads every file in dir whose name starts with US_Telrinia-Taxonomy_; throws if there is none.
     * The advertiser and the two ints are not used.
     */
    public FileTaxonomyProvider(String dir, String advertiser, int first, int second) throws IOException
    {
        boolean found = false;
        for (File f : new File(dir).listFiles()) {
            if (f.getName().startsWith(TAXONOMY_FILE_PREFIX)) {
                found = true;
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    String[] parts = line.split("\t", 2);
                    categoryIds.put(parts[1], parts[0]);
                }
            }
        }
        if (!found) {
            throw new FileNotFoundException("No " + TAXONOMY_FILE_PREFIX + " file in " + dir);
        }
    }

    public String getCategoryId(String category)
    {
        return categoryIds.get(category);
    }
}
