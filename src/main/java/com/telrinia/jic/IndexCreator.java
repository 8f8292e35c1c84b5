/*
 * Builds search indices for each provider content file found in a source directory. createIndex
 * checks the directories and picks the files whose names match MUP_FILE_FORMAT, optionally only
 * one advertiser's. It loads the taxonomy once, then visits the files in sorted order and builds a
 * Lucene index and a joz index for each under outDir/<provider>. When a previous directory holds a
 * file for the same provider, that file is passed to the joz build. main parses the flags, sets
 * the static dataDirFlag, initializes JICProperties from system properties and runs createIndex.
 */
package com.telrinia.jic;

import com.telrinia.content.TaxonomyProvider;
import com.telrinia.content.data.AdvertiserTaxonomyMapper;
import com.telrinia.content.data.impl.AdvertiserTaxonomyMapperImpl;
import com.telrinia.content.impl.file.FileTaxonomyProvider;
import com.telrinia.jic.joz.ProviderIndexCreator;
import com.telrinia.jic.lucene.LuceneIndexCreator;
import com.telrinia.utils.FSUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The index creator class
 * Creates new indices for the advertisers
 *
 */
public class IndexCreator
{
    private static final Logger log = Logger.getLogger(IndexCreator.class);
    /**
     * Chunk size handed unchanged to every ProviderIndexCreator built in createJozIndex.
     */
    private int MAX_LINES_PER_CHUNK = 100000;
    /**
     * Static, so it is shared by all instances; only main sets it, and a caller that invokes
     * createIndex directly gets false unless main has already run.
     */
    private static boolean dataDirFlag = false;



    /*
     *  Create lucene and joz indices
     */

    /**
     *   @param currDataDir Directory for current versions of mup files
     *   @param prevDataDir Directory for previous versions of mup files
     *   @param outDir Destination for the new indices
     *   @param advertiserName If this is specified, only the mup files of this advertiser are indexed
     */
    public void createIndex(final File currDataDir, File prevDataDir, final File outDir, String advertiserName) throws IndexCreationException 
    {
        // The current directory is mandatory: a missing or unreadable one is logged as fatal and
        // aborts before any file is listed.
        if(!currDataDir.exists() || !currDataDir.canRead())
        {
            log.fatal("Document directory '" + currDataDir.getAbsolutePath() + " does not exist or is not readable, please check the path");
            throw new IndexCreationException("Document directory '" + currDataDir.getAbsolutePath() + " does not exist or is not readable, please check the path");
        }
        
        // Unlike the current directory, a bad previous directory is not an error; nulling it makes
        // every provider's joz index build with a null old file.
        if(prevDataDir != null && (!prevDataDir.exists() || !prevDataDir.canRead()))
        {
            log.info("Previous Document directory '" + prevDataDir + "' does not exist, indexing will not use previous content data");
            prevDataDir = null;
        }

        File[] files = currDataDir.listFiles();
        List<File> newMupFiles = new ArrayList<File>();
        for (File f : files) {
            // Name-pattern filter; files that do not match are ignored silently.
            if(f.getName().matches(MUP_FILE_FORMAT)){
                // If the advertiname is provided, look for only mup files of that advertiser
                if(advertiserName!=null){
                    // Files whose provider field differs from the requested advertiser are
                    // skipped, so a name with no match ends in the empty-list exception below.
                    String advName = getProviderFromFileName(f.getName());
                    if(advName.equals(advertiserName)){
                        newMupFiles.add(f);
                    }
                }else{
                    newMupFiles.add(f); // load all mups files
                }
            }
        }

        // Thrown both when the directory has no matching files and when the advertiser filter
        // removes them all.
        if(newMupFiles.size() == 0) {
            throw new IndexCreationException("No new provider content data found in directory: " + currDataDir.getAbsolutePath());
        }

        List<File> oldMupFiles = null;

        // load taxonomy on the joz side
        initJozTaxonomy(currDataDir, advertiserName);
        
        // List of the previous mup versions
        if(prevDataDir != null && !"".equals(prevDataDir)) {
            // Old files are not filtered by advertiser, so any matching file here counts, and
            // findOldMupFile later picks the provider's own.
            files = prevDataDir.listFiles();
            oldMupFiles = new ArrayList<File>();
            for (File f : files) {
                if(f.getName().matches(MUP_FILE_FORMAT)){
                    oldMupFiles.add(f);
                }
            }
            // A previous directory that exists but holds no matching files aborts the whole run,
            // after the taxonomy has already been loaded.
            if(oldMupFiles.size() == 0) {
                throw new IndexCreationException("No old provider content data found in directory: " + prevDataDir.getAbsolutePath());
            }
        }

        // Sort the files by name
        File[] sortedFiles = newMupFiles.toArray(new File[0]);
        // File.compareTo orders by pathname, so providers are processed alphabetically by file
        // name.
        Arrays.sort(sortedFiles);

        
        // Any exception from one provider stops the loop; indices already written for earlier
        // providers stay on disk.
        for (File currFile : sortedFiles) {
            String providerName = this.getProviderFromFileName(currFile.getName());
            
            // Find the old file that corresponds to currentFile
            File oldFile = null;
            if(prevDataDir!=null)
                oldFile = findOldMupFile(currFile, oldMupFiles);

            // create provider data dir if requested
            if(dataDirFlag)
                createProviderDataDir(currDataDir, outDir, providerName);
            
            // Create new lucene index
            createLuceneIndex(currFile, outDir, providerName);
            
            // Create new joz index
            createJozIndex(currFile, oldFile, outDir, providerName, getProviderMupNumber(currFile.getName()));
        }

    }

    /**
     * Initialize the joz taxonomy
     * @param file
     * @param advertiser
     */
    private void initJozTaxonomy(File file, String advertiser) throws IndexCreationException {
        try {
            AdvertiserTaxonomyMapper advTaxMapper = AdvertiserTaxonomyMapperImpl.getInstance();
            // The whole current data directory is given as the taxonomy source; advertiser may be
            // null when all providers are indexed.
            TaxonomyProvider t = new FileTaxonomyProvider(file.getCanonicalPath(), advertiser, -1, -1);
            advTaxMapper.setTaxonomy(advertiser, t);
        } catch (Exception e) {
            log.error("Taxonomy load failed. ", e);
            // Any failure, checked or not, is wrapped so createIndex reports it as an
            // IndexCreationException.
            throw new IndexCreationException(e);
        }
    }

    /**
     * Returns the first old file, in listFiles order, whose provider field equals the current one,
     * or null when none does; with several candidates the pick depends on listing order.
     */
    private File findOldMupFile(final File currentFile, List<File> oldFiles) {
        String fileNamePrefix = getProviderFromFileName(currentFile.getName());
        
        File result = null;
        for (File f : oldFiles) {
            String oldProvName = getProviderFromFileName(f.getName());
            if(oldProvName.equals(fileNamePrefix)){
                result = f;
                break;
            }
        }

        return result;
    }

    protected static final String MUP_FILE_FORMAT = ".*_provider-content_.*.utf8";

    private static String getProviderFromFileName(String fileName) {
        String providerName = "";
        if(fileName != null) {
            String[] parts = fileName.split("_");
            // Names with fewer than seven fields yield an empty provider name.
            if(parts.length < 7) return "";
            // Provider name is made of the parts after the first one, up to the last five
            for(int i = 1; i < parts.length - 5; i++) {
                String delim = "";
                if(i>1)
                    delim = "_";
                providerName += delim + parts[i];
            }
        }
        return providerName;
    }



    public void createLuceneIndex(File currFile, File outDir, String providerName) throws IndexCreationException {
        log.info("Creating lucene for provider : " + providerName);
        LuceneIndexCreator lic = new LuceneIndexCreator();
        // The returned index location is used only for the log line.
        File provLuceneIndex = lic.generateIndex(outDir, currFile, providerName);
        log.info("Finished creating lucene Index for provider : " + provLuceneIndex.getAbsolutePath());
    }

    public void createJozIndex(File currFile, File oldFile, File outDir, String providerName, String mupNum) throws IndexCreationException {
        log.info("Creating joz index for provider : " + providerName);

        // Each provider gets its own joz directory at outDir/<provider>/jozindex, shared across
        // runs.
        File jozIndexDir = new File(outDir.getAbsolutePath() + "/" + providerName+"/jozindex");
        // Remove older indices
        if(jozIndexDir.exists()){
            FSUtils.removeFiles(jozIndexDir, true);
        }else{
            jozIndexDir.mkdirs();
        }

        // Create the Index
        ProviderIndexCreator ic = new ProviderIndexCreator(providerName + "_"+mupNum, jozIndexDir.getAbsolutePath(), currFile, oldFile, MAX_LINES_PER_CHUNK); 
        ic.createIndicesForProvider();
        log.info("Finished creating joz Index for provider : " + jozIndexDir.getAbsolutePath());
    }

    private static final String TELRINIA_TAXONOMY_PREFIX = "US_Telrinia-Taxonomy_";
    private File createProviderDataDir(File currDataDir, File outDir, String advertiser) throws IndexCreationException{
        File provDataDir = null;

        try{
            // Data goes to outDir/<provider>/data, next to the provider's jozindex directory.
            provDataDir = new File(outDir + "/" + advertiser + "/data");
            if(!provDataDir.exists())
                provDataDir.mkdirs();

            // Find the files to move/copy
            File[] files = currDataDir.listFiles();
            for (File f : files) {
                // Copies the provider's own files, selected by the "US_<provider>_" prefix,
                // together with every taxonomy file.
                if(f.getName().startsWith("US_" + advertiser + "_") || f.getName().startsWith(TELRINIA_TAXONOMY_PREFIX)){
                    // copy them to the provider dir
                    File t = new File(provDataDir + "/" + f.getName());
                    // Existing copies are never overwritten, so a rerun keeps the earlier copy
                    // even if the source changed.
                    if(!t.exists()){
                        FSUtils.copyFile(f, new File(provDataDir + "/" + f.getName()));
                    }
                }
            }
            return provDataDir;
        }catch (IOException e) {
            throw new IndexCreationException(e);
        }
    }

    private String getProviderMupNumber(String fileName) {
        String mupNum = "";
        if(fileName != null) {
            String[] parts = fileName.split("_");
            if(parts.length < 7) return "";
            // The mup number is the field just before the last four, e.g. "12" in
            // "US_big_co_12_provider-content_a_b_c.utf8".
            mupNum = parts[parts.length - 5];
        }
        return mupNum;
    }


    /**
     * Entry point. Parses command line args and creates the index.
     * @param args
     */
    public static void main(String[] args)
    {
        String usage = "java -jar jic.jar [-h] [-srcDir XXX] [-prevSrcDir XXX] [-indexDir XXX] [-advertiser XXX] [-dataDir]";
        String srcDir = "";
        String prvSrcDir = "";
        String outDir = "";
        String adv = null;
        
        // Fewer than two arguments log the usage and exit with status 1 before any flag is parsed.
        if (args.length < 2)
        {
            log.info("Usage: " + usage);
            System.exit(1);
        }
        //check the args
        String arg;
        dataDirFlag = false;
        for (int i = 0; i < args.length; i++)
        {
            arg = args[i];
            
            if (arg.equals("-h"))
            {
                System.out.println("Usage: " + usage);
                System.exit(0);
            }
            else if (arg.equals("-srcDir"))
            {
                // Value flags consume the next argument, so a value flag given last throws
                // ArrayIndexOutOfBoundsException, which is not caught.
                srcDir = args[++i];
            }
            else if (arg.equals("-prevSrcDir"))
            {
                prvSrcDir = args[++i];
            }
            else if (arg.equals("-indexDir"))
            {
                outDir = args[++i];
            } else if (arg.equals("-advertiser"))
            {
                adv = args[++i];
            } else if(arg.equals("-dataDir")) {
                // Only -dataDir takes no value.
                dataDirFlag = true;
            }            
            else
            {
                // Any unrecognized argument ends the run with status 1.
                log.info("Usage: " + usage);
                System.exit(1);
            }
        }
        //make a string to file, check that src directory exists.
        File fsrcDir = new File(srcDir);
        // A missing source directory exits here, before JICProperties is initialized.
        if (!fsrcDir.exists())
        {
            log.info("Src directory specified not exist : " + srcDir);
            System.exit(1);
        }
        File fPsrcDir = null;
        if (prvSrcDir != null)
        {
            fPsrcDir = new File(prvSrcDir);
        }
        File fOutDir = new File(outDir);
        IndexCreator ic = new IndexCreator();
        try {
            if(dataDirFlag)
                log.info("Data dir flag is turned on, the data directories will be created after index creation");
            // Reads the debug, hotload and updater-class keys from JVM system properties before
            // indexing starts; a bad updater class aborts with status 1.
            JICProperties.init(System.getProperties());
            ic.createIndex(fsrcDir, fPsrcDir, fOutDir, adv);
            log.info("Finished creating indexes");
        } catch (IndexCreationException e) {
            log.info("Exception caught");
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }
        
    

}
