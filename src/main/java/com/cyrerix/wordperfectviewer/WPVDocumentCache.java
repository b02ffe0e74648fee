/*
 * Sets up and manages the app's document directory. A lazily created singleton picks that
 * directory, remembers it in preferences and seeds it with bundled documents, fonts and scripts.
 * getCache must run first, because setupCache sets mDirectory and mCtx, which every other method
 * reads. cachePath and cachePathForStream bring outside documents in through copyStream, which
 * never overwrites an existing file. writeCacheFile then stores converted HTML beside the .wpd and
 * its images in a folder named by relativeAssetsPath. The listing methods split a folder into
 * subfolders, .wpd files and the names of converted documents.
 */
package com.cyrerix.wordperfectviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class WPVDocumentCache
{
    public static final String UNCONVERTED = "UNCONVERTED";
    public static final String CONVERTED = "CONVERTED";

    /**
     * Prefix of the per-document image folders built by relativeAssetsPath; mFolderFilter hides
     * folders that carry it.
     */
    public static final String LBXASSETS_PREFIX = "lbxassets-";

    /**
     * Appended to the whole .wpd path, so a converted document is stored as "Report.wpd.html" next
     * to "Report.wpd".
     */
    public static final String CACHE_EXTENSION = ".html";
    public static final String WPD_EXTENSION = ".wpd";
    public static final String IN_EXTENSION = ".in";
    public static final String AFM_EXTENSION = ".afm";
    public static final String PFB_EXTENSION = ".pfb";
    public static final String JS_EXTENSION = ".js";
    public static final String JS_PATH = "js";

    public static final String FOLDER = "FOLDER";
    public static final String FONTS_PATH = "fonts";
    /**
     * Key in the preferences file named after the app_name string; it holds the absolute path of
     * the document directory.
     */
    public static final String DOCUMENT_PATH_KEY = "document_path";

    protected final static String TAG = "WPVDocumentCache";

    /**
     * Shared instance, created and set up on the first getCache call.
     */
    private static WPVDocumentCache instance = null;

    private File mDirectory;
    private File mFontDirectory;
    private File mJsDirectory;
    private Context mCtx;

    public static WPVDocumentCache getCache(Context ctx)
    {
        // Only the first call uses ctx and runs setupCache, which does the directory and
        // asset-copying work on the calling thread; later calls return the same instance whatever
        // context they pass.
        if (instance == null)
        {
            instance = new WPVDocumentCache();
            instance.setupCache(ctx);
        }
        return instance;
    }

    /** A filter to listFiles that returns folders but excludes lbxassets, fonts and js folders */
    protected final FileFilter mFolderFilter = new FileFilter() {
        public boolean accept(File pathname)
        {
            if (pathname.isDirectory())
            {
                String name = pathname.getName();
                // Keeps the image, font and script folders out of folder browsing, so only user
                // folders are listed.
                return !name.startsWith(LBXASSETS_PREFIX) && !name.equals(FONTS_PATH)
                        && !name.equals(JS_PATH);
            }
            else
            {
                return false; // return only folders
            }
        }
    };

    /** A filter to listFiles that returns .wpd files */
    protected final FilenameFilter mWPDFilter = new FilenameFilter() {
        public boolean accept(File dir, String filename)
        {
            return filename.endsWith(WPD_EXTENSION);
        }
    };

    /** A filter to listFiles that returns .wpd.html files */
    protected final FilenameFilter mConvertedFilter = new FilenameFilter() {
        public boolean accept(File dir, String filename)
        {
            // Matches "Report.wpd.html" but not a plain "Report.html".
            return filename.endsWith(WPD_EXTENSION + CACHE_EXTENSION);
        }
    };

    public File[] listFolders(File folder)
    {
        return folder.listFiles(mFolderFilter);
    }

    public File[] listWPDFiles(File folder)
    {
        return folder.listFiles(mWPDFilter);
    }

    /**
     * Strips only ".html" from each match, so "Report.wpd.html" yields "Report.wpd"; callers can
     * then test a .wpd file name against the set directly.
     */
    public HashSet<String> listConvertedFiles(File dir)
    {
        HashSet<String> ret = new HashSet<String>();
        for (File f : dir.listFiles(mConvertedFilter))
        {
            String s = f.getName();
            ret.add(s.substring(0, s.length() - CACHE_EXTENSION.length()));
        }
        return ret;
    }

    public String getDocumentURL()
    {
        // The trailing slash lets relative names such as "lbxassets-Report/image.png" be appended
        // to form URLs inside the directory.
        return Uri.fromFile(mDirectory).toString() + "/";
    }

    public File getDocumentDirectory()
    {
        return mDirectory;
    }

    public File getFontDirectory()
    {
        return mFontDirectory;
    }

    /**
     * Writes the HTML to wpdFilePath plus ".html", then writes each image under
     * mDirectory/assetsPath, using its map key as the file name. On an IOException or
     * OutOfMemoryError the HTML file is deleted and a new error of the same kind is thrown.
     * imageArrays must not be null.
     */
    public void writeCacheFile(String wpdFilePath, String displayHTML, String assetsPath,
            Map<String, byte[]> imageArrays) throws java.io.IOException, java.lang.OutOfMemoryError
    {
        String cacheFilePath = wpdFilePath + CACHE_EXTENSION;
        File cacheFile = new File(cacheFilePath);
        FileWriter out = new FileWriter(cacheFile);
        BufferedWriter bufOut = new BufferedWriter(out);

        try
        {
            // The HTML is written first; the buffered text reaches disk when the writer is closed
            // in the finally block.
            bufOut.write(displayHTML);

            // With no images, no asset folder or preference entry is made, and the finally block
            // still closes the writer.
            if (imageArrays.isEmpty())
                return;

            File assetsDir = new File(mDirectory, assetsPath);
            // The preference is written only when the folder is newly made; an existing folder is
            // reused and any file with the same name in it is replaced.
            if (!assetsDir.exists())
            {
                assetsDir.mkdirs();

                // write to shared prefs asset relative path image folder
                SharedPreferences appPrefs = mCtx.getSharedPreferences("asset_dirs",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor appPrefsEd = appPrefs.edit();
                // Keyed by the full .wpd path, with the relative folder name as the value, in the
                // separate "asset_dirs" preferences file.
                appPrefsEd.putString(wpdFilePath, assetsPath);
                appPrefsEd.commit();
            }

            // Write assets
            Iterator<Map.Entry<String, byte[]>> it = imageArrays.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, byte[]> entry = it.next();
                File assetFile = new File(assetsDir, entry.getKey());

                FileOutputStream assetOut = new FileOutputStream(assetFile);
                try
                {
                    assetOut.write(entry.getValue());
                }
                catch (IOException e)
                {
                    Log.e(TAG, e.toString());
                    for (StackTraceElement stack_frame : e.getStackTrace())
                        Log.e(TAG, stack_frame.toString());
                    // A missing image fails the whole cache file
                    throw e;
                }
                finally
                {
                    // Errors while closing an image file are only logged, so an image whose bytes
                    // were written does not fail the document.
                    try
                    {
                        assetOut.close();
                    }
                    catch (IOException e)
                    {
                        Log.e(TAG, e.toString());
                        for (StackTraceElement stack_frame : e.getStackTrace())
                            Log.e(TAG, stack_frame.toString());
                    }
                }

            }
        }
        catch (java.io.IOException err1)
        {
            // failed to write the cache file
            bufOut.close();
            // Clearing the reference stops the finally block from closing the writer a second
            // time.
            bufOut = null;
            // Removing the partial HTML keeps listConvertedFiles from reporting the document as
            // converted; image files already written are left in place.
            cacheFile.delete();
            throw new java.io.IOException();
        }
        catch (java.lang.OutOfMemoryError err2)
        {
            // failed to write the cache file
            bufOut.close();
            bufOut = null;
            cacheFile.delete();
            throw new java.lang.OutOfMemoryError();
        }
        finally
        {
            if (bufOut != null)
            {
                try
                {
                    bufOut.close();
                }
                catch (IOException e)
                {
                    Log.e(TAG, e.toString());
                    for (StackTraceElement stack_frame : e.getStackTrace())
                        Log.e(TAG, stack_frame.toString());
                }
            }
        }
    }

    private File copyStream(InputStream is, String filename)
    {
        return copyStream(is, filename, mDirectory);
    }

    /**
     * Never overwrites: if "a.wpd" exists it tries "a (1).wpd", "a (2).wpd" and so on. The name is
     * split at the last dot, so "x.wpd.html" becomes "x.wpd (1).html". Returns the file written,
     * or null after a write error; the caller owns and closes the input stream.
     */
    private File copyStream(InputStream is, String filename, File folder)
    {
        int extPosition = filename.lastIndexOf(".");

        String fname = filename.substring(0, extPosition);
        String fext = filename.substring(extPosition + 1, filename.length());

        File file = new File(folder, filename);
        int countFileCopies = 0;
        while (file.exists())
        {
            countFileCopies++;
            String duplicateFileName = fname + " (" + String.valueOf(countFileCopies) + ")." + fext;
            file = new File(folder, duplicateFileName);
        }

        try
        {
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte buf[] = new byte[4096];
                int len;
                // Copies in 4 KB chunks until read returns -1 at end of stream.
                while ((len = is.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            // The failure is logged, not thrown, so callers see it only as a null result.
            Log.w("ExternalStorage", "Error writing " + file, e);
            // The partial copy is removed
            file.delete();
            file = null;
        }
        return file;
    }

    public String cachePathForStream(InputStream is)
    {
        // The name is "New document " plus today's date in yyyy-MM-dd form plus ".wpd"; a second
        // document on the same day gets " (1)" through copyStream.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        String path = "New document " + sdf.format(date) + WPD_EXTENSION;
        File f = null;
        try
        {
            f = copyStream(is, path);
            is.close();
        }
        catch (IOException e)
        {
            Log.e(TAG, "Directory setup error");
            Log.e(TAG, e.toString());
            for (StackTraceElement stack_frame : e.getStackTrace())
                Log.e(TAG, stack_frame.toString());
        }
        // Null when the copy failed; otherwise the absolute path of the new file inside the
        // document directory.
        return f == null ? null : f.getAbsolutePath();
    }
    
    public String relativeAssetsPath(String wpdFilePath)
    {
        // Example: "/sdcard/docs/Report.wpd" gives "lbxassets-Report"; only the last extension is
        // removed, and a name with no dot is kept whole.
        File wpdFile = new File(wpdFilePath);
        String fileName = Uri.fromFile(wpdFile).getLastPathSegment();
        if (fileName.contains("."))
        {
            fileName = fileName.substring(0, fileName.lastIndexOf('.'));
        }
        return LBXASSETS_PREFIX + fileName;
    }

    public String cachePath(String wpdFilePath)
    {
        // The check compares path strings, so a file already under the document directory is
        // returned unchanged and is not copied again.
        if (!wpdFilePath.startsWith(mDirectory.getPath()))
        {
            File wpdFile = new File(wpdFilePath);
            File f = null;
            String path = Uri.fromFile(wpdFile).getLastPathSegment();
            try
            {
                InputStream is = new FileInputStream(wpdFilePath);
                // The copy keeps the source file name, numbered if that name is taken, so the
                // original file is never touched.
                f = copyStream(is, path);
                is.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "Directory setup error");
                Log.e(TAG, e.toString());
                for (StackTraceElement stack_frame : e.getStackTrace())
                    Log.e(TAG, stack_frame.toString());
            }
            // If opening or copying fails, the original outside path is returned so the caller can
            // still read the document from there.
            if (f != null)
                wpdFilePath = f.getAbsolutePath();
        }
        return wpdFilePath;
    }

    private void setupCache(Context ctx)
    {
        File documentDirectory;
        mCtx = ctx;

        // The document directory is remembered in the preferences; on first run
        // it is placed in external storage when available.
        
        SharedPreferences appPrefs = mCtx.getSharedPreferences(mCtx.getString(R.string.app_name), Context.MODE_PRIVATE);
        String directoryPath = appPrefs.getString(DOCUMENT_PATH_KEY, null);
	    // The path is missing only on a first run or after the preferences are cleared; once
	    // saved, the same directory is used on every later start.
	    if(directoryPath == null) {
	        // There is no address in the preferences so set the directory to external storage
	        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	            String dataDir = "/Android/data/com.cyrerix.wordperfectviewer/files";
	            documentDirectory = new File(Environment.getExternalStorageDirectory() + dataDir);
	        } else {
	            // No SD card available, use internal storage
	            documentDirectory = mCtx.getFilesDir();
	        }
	        // save to preferences for next use
	        SharedPreferences.Editor appPrefsEd = appPrefs.edit();
	        appPrefsEd.putString(DOCUMENT_PATH_KEY, documentDirectory.getAbsolutePath());
	        appPrefsEd.commit();
	    } else {
	        // A saved path is used as is, even if that storage is no longer mounted; the exists
	        // check below then recreates it.
	        documentDirectory = new File(directoryPath);
	    }
        

        mDirectory = documentDirectory;
        mFontDirectory = new File(documentDirectory, FONTS_PATH);
        mJsDirectory = new File(documentDirectory, JS_PATH);

        // Bundled documents are copied only when the directory is created now; an existing
        // directory is never seeded again.
        if (!documentDirectory.exists()) // On first load
        {
            documentDirectory.mkdirs();

            try
            {
                // copy bundled .wpd and .html assets to document directory
                InputStream is;
                String[] files = mCtx.getAssets().list("");
                for (String filename : files)
                {
                    // Only .wpd files and already converted .html files are copied here; font and
                    // script assets go to their own folders below.
                    if (filename.endsWith(WPD_EXTENSION) || filename.endsWith(CACHE_EXTENSION))
                    {
                        is = mCtx.getAssets().open(filename);
                        copyStream(is, filename);
                        is.close();
                    }
                }
            }
            catch (IOException e)
            {
                // One failed asset ends the loop, and the rest are not retried on later starts,
                // because the directory then exists.
                Log.e(TAG, "Directory setup error");
            }
        }

        // copy user manual and license files only if they don't exist
        try
        {
            InputStream is;

            // These three converted documents are restored on every setup whenever missing, apart
            // from the first-run copy. The existence check lets copyStream keep the exact name
            // instead of a numbered one.
            String cacheUserManual = "User Manual - WordPerfect Viewer" + WPD_EXTENSION
                    + CACHE_EXTENSION;
            if (!(new File(mDirectory, cacheUserManual)).exists())
            {
                is = mCtx.getAssets().open(cacheUserManual);
                copyStream(is, cacheUserManual);
                is.close();
            }

            String cacheLicense = "License Terms" + WPD_EXTENSION + CACHE_EXTENSION;
            if (!(new File(mDirectory, cacheLicense)).exists())
            {
                is = mCtx.getAssets().open(cacheLicense);
                copyStream(is, cacheLicense);
                is.close();
            }

            String cacheLGPL = "LGPL" + WPD_EXTENSION + CACHE_EXTENSION;
            if (!(new File(mDirectory, cacheLGPL)).exists())
            {
                is = mCtx.getAssets().open(cacheLGPL);
                copyStream(is, cacheLGPL);
                is.close();
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "Directory setup error");
        }

        // Font files (.in, .afm, .pfb) are copied only when the fonts folder is first created;
        // deleting the folder makes the next setup copy them again.
        if (!mFontDirectory.exists()) // If first load
        {
            mFontDirectory.mkdirs();

            try
            {
                InputStream is;
                String[] files = mCtx.getAssets().list("");
                for (String filename : files)
                {
                    if (filename.endsWith(IN_EXTENSION) || filename.endsWith(AFM_EXTENSION)
                            || filename.endsWith(PFB_EXTENSION))
                    {
                        is = mCtx.getAssets().open(filename);
                        copyStream(is, filename, mFontDirectory);
                        is.close();
                    }
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, "Directory setup error");
            }
        }

        // Script assets follow the same rule as fonts: copied once into the js folder and copied
        // again only if that folder is removed.
        if (!mJsDirectory.exists()) // if first load
        {
            mJsDirectory.mkdirs();

            try
            {
                String[] files = mCtx.getAssets().list("");
                for (String filename : files)
                {
                    if (filename.endsWith(JS_EXTENSION))
                    {
                        InputStream is_script = mCtx.getAssets().open(filename);
                        copyStream(is_script, filename, mJsDirectory);
                        is_script.close();
                    }
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, "Directory setup error");
            }
        }
    }
}
