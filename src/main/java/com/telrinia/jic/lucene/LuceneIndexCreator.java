/*
 * Turns a tab-separated mup file into a Lucene index, one document per data line, with fields
 * named by the header line. The first column becomes an exact-match stored field and the other
 * columns become analyzed text fields. Each call rebuilds the index from scratch, and any read or
 * write failure becomes an IndexCreationException.
 */
package com.telrinia.jic.lucene;

import com.telrinia.jic.IndexCreationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;

/**
 * Writes the lucene index of a provider's mup file
 *
 */
public class LuceneIndexCreator
{
    /**
     * Indexes each product of the mup file, one document per product, in outDir/<providerName>/luceneindex,
     * replacing any older index there.
     * @return the index directory
     */
    public File generateIndex(File outDir, File mupFile, String providerName) throws IndexCreationException
    {
        File indexDir = new File(outDir, providerName + "/luceneindex");
        // CREATE discards any index already in the directory instead of appending to it.
        IndexWriterConfig config = new IndexWriterConfig(new StandardAnalyzer()).setOpenMode(IndexWriterConfig.OpenMode.CREATE);
        try (BufferedReader in = Files.newBufferedReader(mupFile.toPath(), StandardCharsets.UTF_8);
             FSDirectory dir = FSDirectory.open(indexDir.toPath());
             IndexWriter writer = new IndexWriter(dir, config)) {
            String[] header = in.readLine().split("\t");
            String line;
            while ((line = in.readLine()) != null) {
                // The -1 limit keeps trailing empty columns, so positions stay aligned with the
                // header; a row shorter than the header simply lacks the later fields, and columns
                // past the header are dropped.
                String[] cols = line.split("\t", -1);
                Document doc = new Document();
                // StringField is not tokenized, so the id is one exact term, for example "2".
                doc.add(new StringField(header[0], cols[0], Field.Store.YES));
                for (int i = 1; i < header.length && i < cols.length; i++) {
                    // StandardAnalyzer lowercases and splits the text, so the title "Blue rain
                    // jacket" is found by the term "jacket".
                    doc.add(new TextField(header[i], cols[i], Field.Store.YES));
                }
                // try-with-resources closes the writer, which commits the documents before
                // indexDir is returned.
                writer.addDocument(doc);
            }
        } catch (IOException e) {
            throw new IndexCreationException("Lucene index failed for " + mupFile, e);
        }
        return indexDir;
    }
}
