/*
 * Exercises index creation end to end over small tab-separated files written into a fresh
 * temporary folder. src builds two providers and a taxonomy, and createIndex initializes
 * JICProperties with a chosen updater before running IndexCreator into out. runMain starts main in
 * a separate JVM so that its exit code can be checked. The remaining tests drive
 * ProviderIndexCreator directly to check chunking and the handling of bad ids.
 */
package com.telrinia.jic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telrinia.jic.joz.IJozIndexUpdater;
import com.telrinia.jic.joz.MockJozIndexUpdater;
import com.telrinia.jic.joz.PersistantIndexLine;
import com.telrinia.jic.joz.ProviderIndexCreator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.FSDirectory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IndexCreatorTest {
    /**
     * Each test gets its own folder, deleted afterward, so the reused names "src", "out" and "joz"
     * never clash.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The assertions expect this file to yield the folder acme and the chunk prefix acme_1.
     */
    private static final String ACME = "US_acme_1_provider-content_a_b_c.utf8";

    /** Two providers and the taxonomy. */
    private File src() throws IOException {
        File src = tmp.newFolder("src");
        // Product 2 has an empty brand, so it gets no brand key.
        write(src, ACME, "id\ttitle\tcategory\tbrand", "1\tRed running shoes\tShoes\tZoom", "2\tBlue rain jacket\tJackets\t");
        // bolt has no brand column, and Gadgets is missing from the taxonomy.
        write(src, "US_bolt_2_provider-content_a_b_c.utf8", "id\ttitle\tcategory", "7\tSteel hammer\tTools", "8\tOdd thing\tGadgets");
        // The name carries the prefix FileTaxonomyProvider looks for, and it maps Shoes, Jackets
        // and Tools to 100, 200 and 300.
        write(src, "US_Telrinia-Taxonomy_1.utf8", "100\tShoes", "200\tJackets", "300\tTools");
        return src;
    }

    private static void write(File dir, String name, String... lines) throws IOException {
        Files.write(new File(dir, name).toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    private static List<String> lines(File dir, String name) throws IOException {
        return Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8);
    }

    private File createIndex(File src, File prev, IJozIndexUpdater updater) throws Exception {
        // The second flag reaches handleLine as hotload, as the recorded "true" in the
        // previous-folder test shows.
        JICProperties.init(false, true, updater);
        File out = new File(tmp.getRoot(), "out");
        new IndexCreator().createIndex(src, prev, out, null);
        return out;
    }

    private static int runMain(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), IndexCreator.class.getName()));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    @Test
    public void mainWritesIndicesAndDataDirAndRejectsUnknownOption() throws Exception {
        File src = src();
        File out = new File(tmp.getRoot(), "out");
        // -dataDir takes no value here, and the run is expected to succeed.
        assertEquals(0, runMain("-srcDir", src.getPath(), "-indexDir", out.getPath(), "-dataDir"));
        assertTrue(DirectoryReader.indexExists(FSDirectory.open(new File(out, "acme/luceneindex").toPath())));
        assertTrue(DirectoryReader.indexExists(FSDirectory.open(new File(out, "bolt/luceneindex").toPath())));
        assertTrue(new File(out, "acme/jozindex/acme_1_0.jozd").exists());
        assertTrue(new File(out, "bolt/jozindex/bolt_2_0.jozd").exists());
        // File.list has no set order, so the names are sorted first; acme's data holds its own mup
        // and the taxonomy, but not bolt's file.
        assertEquals(Arrays.asList("US_Telrinia-Taxonomy_1.utf8", ACME), Arrays.asList(new File(out, "acme/data").list()).stream().sorted().toList());
        // An unknown option and a source folder with no provider files are both expected to give
        // exit code 1.
        assertEquals(1, runMain("-srcDir", src.getPath(), "-unknown"));
        assertEquals(1, runMain("-srcDir", tmp.newFolder("empty").getPath(), "-indexDir", out.getPath()));
    }

    @Test(expected = IndexCreationException.class)
    public void createIndexFailsWithoutTaxonomy() throws Exception {
        File src = src();
        // Without any taxonomy file, FileTaxonomyProvider throws FileNotFoundException, which is
        // expected to surface as IndexCreationException.
        new File(src, "US_Telrinia-Taxonomy_1.utf8").delete();
        createIndex(src, null, new MockJozIndexUpdater());
    }

    @Test
    public void luceneIndexOfEachProviderFindsItsProducts() throws Exception {
        File out = createIndex(src(), null, new MockJozIndexUpdater());
        // Each row gives the provider, a lowercase title term and the id stored for the one
        // matching product.
        String[][] expected = { { "acme", "jacket", "2" }, { "bolt", "hammer", "7" } };
        for (String[] e : expected) {
            try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(new File(out, e[0] + "/luceneindex").toPath()))) {
                assertEquals(2, reader.numDocs());
                TopDocs hits = new IndexSearcher(reader).search(new TermQuery(new Term("title", e[1])), 10);
                assertEquals(1, hits.scoreDocs.length);
                assertEquals(e[2], reader.storedFields().document(hits.scoreDocs[0].doc).get("id"));
            }
        }
    }

    @Test
    public void jozIndexAddsEveryKeyWithCategoryByTaxonomyId() throws Exception {
        File out = createIndex(src(), null, new MockJozIndexUpdater());
        // The lines follow TreeSet order of "index\tkey": brand, category, title, and within title
        // "Blue" before "Red". Category keys are taxonomy ids, not names.
        assertEquals(Arrays.asList("ADD\tbrand\tZoom\t1", "ADD\tcategory\t100\t1", "ADD\tcategory\t200\t2",
                "ADD\ttitle\tBlue rain jacket\t2", "ADD\ttitle\tRed running shoes\t1"), lines(out, "acme/jozindex/acme_1_0.jozd"));
        // Gadgets is not in the taxonomy
        assertEquals(Arrays.asList("ADD\tcategory\t300\t7", "ADD\ttitle\tOdd thing\t8", "ADD\ttitle\tSteel hammer\t7"),
                lines(out, "bolt/jozindex/bolt_2_0.jozd"));
    }

    @Test
    public void jozIndexWithPreviousFolderHandsOnlyChangesToUpdater() throws Exception {
        File prev = tmp.newFolder("prev");
        // Against this previous file, 1 moved from 200 to 100, 3 vanished and 2 is new. Red
        // running shoes is unchanged, so it gets no line, which leaves seven.
        write(prev, ACME, "id\ttitle\tcategory\tbrand", "1\tRed running shoes\tJackets\tZoom", "3\tOld hat\tShoes\tZoom");
        final List<String> calls = new ArrayList<String>();
        // Only product 1 has a handle, so every other id gets "new" plus its id; a null buffer
        // makes the creator allocate its own.
        IJozIndexUpdater updater = new IJozIndexUpdater() {
            public Object getHandle(long nProdId) {
                return nProdId == 1 ? "h1" : null;
            }
            public Object createNewHandle(long nProdId, boolean bDebug) {
                return "new" + nProdId;
            }
            public void handleLine(String sLine, String sName, ArrayList<Object> handles, PersistantIndexLine.IndexOperation op, boolean bDebug, boolean hotload) {
                calls.add(op + " " + sName + " " + handles + " " + hotload + " " + sLine);
            }
            public void setProdIds(ArrayList<Long> prodIds) {
                calls.add("ids " + prodIds);
            }
            public StringBuffer getBuffer() {
                return null;
            }
        };
        File out = createIndex(src(), prev, updater);
        List<String> acme = Arrays.asList("DELETE\tbrand\tZoom\t3", "ADD\tcategory\t100\t1", "DELETE\tcategory\t100\t3",
                "ADD\tcategory\t200\t2", "DELETE\tcategory\t200\t1", "ADD\ttitle\tBlue rain jacket\t2", "DELETE\ttitle\tOld hat\t3");
        assertEquals(acme, lines(out, "acme/jozindex/acme_1_0.jozd"));
        // Only the current file's ids are passed on; the old file's ids go into a throwaway list.
        assertEquals("ids [1, 2]", calls.get(0));
        // Product 3 had no handle, so createNewHandle supplied new3.
        assertEquals("DELETE brand [new3] true DELETE\tbrand\tZoom\t3", calls.get(1));
        assertEquals("ADD category [h1] true ADD\tcategory\t100\t1", calls.get(2));
        // bolt has no old file: its ids and its three ADD lines follow
        assertEquals(1 + acme.size() + 1 + 3, calls.size());
    }

    @Test(expected = IndexCreationException.class)
    public void initFailsOnUpdaterClassThatDoesNotLoad() throws Exception {
        // A class name that cannot be loaded is expected to fail init.
        JICProperties.init(false, false, "com.telrinia.NoSuchUpdater");
    }

    @Test
    public void smallChunksSpreadLinesOverSeveralFiles() throws Exception {
        JICProperties.init(false, false, new MockJozIndexUpdater());
        File dir = tmp.newFolder("joz");
        // Three distinct titles with two lines per chunk need two files.
        write(dir, "mup", "id\ttitle", "1\ta", "2\tb", "3\tc");
        // The mup has no category column, so the taxonomy looked up for "p" is never used.
        new ProviderIndexCreator("p_1", dir.getPath(), new File(dir, "mup"), null, 2).createIndicesForProvider();
        assertEquals(Arrays.asList("ADD\ttitle\ta\t1", "ADD\ttitle\tb\t2"), lines(dir, "p_1_0.jozd"));
        assertEquals(Arrays.asList("ADD\ttitle\tc\t3"), lines(dir, "p_1_1.jozd"));
    }

    @Test
    public void productIdThatIsNotANumberFailsNamingTheFile() throws Exception {
        JICProperties.init(false, false, new MockJozIndexUpdater());
        File dir = tmp.newFolder("joz");
        // Long.valueOf("x1") throws NumberFormatException, which readKeys rethrows with the file
        // path in the message.
        write(dir, "mup", "id\ttitle", "x1\ta");
        try {
            new ProviderIndexCreator("p_1", dir.getPath(), new File(dir, "mup"), null, 2).createIndicesForProvider();
            // This AssertionError is not an IndexCreationException, so it escapes the catch and
            // fails the test.
            throw new AssertionError("no exception");
        } catch (IndexCreationException e) {
            assertTrue(e.getMessage().contains("mup"));
        }
    }
}
