/*
 * Manages the app's on-disk resources under the external files directory, in a folder named by the
 * configured app id with a "cache" subfolder, and extracts content into that folder. Path helpers
 * flatten a name (every dot except the last becomes an underscore) and keep only its last path
 * segment, so bundled assets, expansion-file entries and downloaded zip entries all land flat in
 * one folder under comparable names. extractZipAssets drives asset extraction: extractAssets lists
 * the asset folder, countAssetFiles sorts entries into plain files and zip archives, then plain
 * files are copied before zips are unpacked. Every extraction path reports progress through
 * "extract" broadcasts carrying msg, max, progress, percent and done extras. The static directory
 * fields are recomputed on each init call, and the static cancel flag is polled by the asset and
 * expansion loops.
 */
package com.jalvonex.tabletize.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.jalvonex.tabletize.ATabletizeAppConfig;
import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.TabletizeXAPKFile;
import com.jalvonex.tabletize.commons.TAndroidResourceWrapper;
import com.jalvonex.tabletize.commons.TabletizeApplication;
import com.jalvonex.tabletize.logger.TabletizeLog;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

/*
 * These folders are:
 * 							resources: folder for all resources.
 * 							cache: where will go all cached page.
 * */

public class ResourceUtils {

    /**
     * Resources folder, <external files dir>/<app id>; reassigned on every initResourcesFolder
     * call, so it always follows the app id the config currently returns.
     */
    private static File mResourcesDirectory;
    /**
     * Page cache folder, <external files dir>/<app id>/cache; reassigned on every
     * initPageCacheFolder call.
     */
    private static File mCachePageDirectory;
    /**
     * Polled by the asset and expansion extraction loops. Nothing in this class resets it, so once
     * set to true every later extraction stops early until setCancelExtraction(false) is called.
     */
    private static boolean mCancelExtraction = false;

    /**
     * Read by countAssetFiles, extractRegularFiles, extractZipFiles and extractExpansionFiles;
     * extractRemoteZipToPathSync never checks it.
     */
    public static void setCancelExtraction(boolean mCancelExtraction) {
        ResourceUtils.mCancelExtraction = mCancelExtraction;
    }

    /**
     * Replaces any existing file at the path and writes with the platform default charset.
     * Failures are only logged, so the caller cannot tell whether the write happened.
     */
    public static void writeToFile(String data, String path) {

        OutputStreamWriter outputStreamWriter = null;
        try {
            File toSave = new File(path);
            // Output is buffered, so the data is only sure to reach the file once close() flushes
            // it.
            outputStreamWriter = new OutputStreamWriter(
                    new BufferedOutputStream(new FileOutputStream(toSave)));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        } catch (IOException e) {
            TabletizeLog.LogError("Exception", "File write failed: " + e.toString());
            // The writer is still null if the FileOutputStream constructor threw; closeQuietly
            // accepts null for that case.
            closeQuietly(outputStreamWriter);
        }
    }

    /**
     * Accepts null, and an IOException from close() is printed rather than thrown.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the content with line breaks removed, because readLine strips terminators and lines
     * are appended with no separator: "a\nb" comes back as "ab". A missing file throws
     * IllegalArgumentException before any stream is opened; read errors are logged and leave the
     * result as the initial value.
     */
    public static String readFromFile(String path) {

        String ret = "";

        File toRead = new File(path);

        if (!toRead.exists()) {
            throw new IllegalArgumentException("File " + path + " not exists!");
        }
        InputStream inputStream = null;
        try {

            // Read with the platform default charset, matching writeToFile.
            inputStream = new BufferedInputStream(new FileInputStream(toRead));

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String receiveString = "";
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            TabletizeLog.LogError("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            TabletizeLog.LogError("login activity", "Can not read file: " + e.toString());
            closeQuietly(inputStream);
        }
        return ret;
    }

    public static String getResourcePath(String filename) {

        String resourcePath = null;

        if (filename != null && !filename.isEmpty()) {
            // Creates the resources folder as a side effect even though the method only builds a
            // path.
            if (initResourcesFolder()) {
                String fileNFormattedInText;
                fileNFormattedInText = replaceDotsInFileName(filename);

                // Flattening runs before parsing, so dots in the host or folders are rewritten
                // too. Only the last segment is used, so that has no effect on the result.
                Uri fileUri = Uri.parse(fileNFormattedInText);
                String lastPathSegment = fileUri.getLastPathSegment();
                resourcePath = mResourcesDirectory.getPath() + File.separator + lastPathSegment;
            }
        }

        return resourcePath;
    }

    /**
     * Same name mapping as getResourcePath, but returns just the segment. It still needs the
     * resources folder to exist and returns null when it cannot be created.
     */
    public static String getResourceNameFromPath(String path) {

        String lastPathSegment = null;

        if (path != null && !path.isEmpty()) {
            if (initResourcesFolder()) {
                String fileNFormattedInText;
                fileNFormattedInText = replaceDotsInFileName(path);

                Uri fileUri = Uri.parse(fileNFormattedInText);
                lastPathSegment = fileUri.getLastPathSegment();

            }
        }

        return lastPathSegment;
    }

    /**
     * Same as getResourceNameFromPath, except that an empty string is not filtered out and goes on
     * to Uri parsing.
     */
    public static String getNameFromUrl(String filename) {

        String lastPathSegment = null;

        if (filename == null) {
            lastPathSegment = null;
        } else {
            if (initResourcesFolder()) {

                String fileNFormattedInText;
                fileNFormattedInText = replaceDotsInFileName(filename);

                Uri fileUri = Uri.parse(fileNFormattedInText);
                lastPathSegment = fileUri.getLastPathSegment();
            }
        }
        return lastPathSegment;
    }

    public static String getCachePath(String filename) {
        // Plain concatenation under the app's internal cache directory. The name is not flattened
        // and nothing is created.
        return TabletizeApplication.getContext().getCacheDir().getPath() + File.separator + filename;
    }

    public static String getInternalFileDir(String filename) {
        return TabletizeApplication.getContext().getFilesDir().getPath() + File.separator + filename;
    }

    /**
     * Unlike getResourcePath, the whole flattened name is appended rather than only its last
     * segment, so any slashes it contains become subfolders: "p.1.html" maps to
     * "<cache>/p_1.html".
     */
    public static String getPageCachePath(String filename) {

        String pageCachePath = null;
        if (initPageCacheFolder()) {
            String cleanName = replaceDotsInFileName(filename);
            pageCachePath = mCachePageDirectory.getPath() + File.separator + cleanName;
        }
        return pageCachePath;
    }

    public static File getResourcesDirectory() {
        // Returns null when the folder cannot be created.
        return initResourcesFolder() ? mResourcesDirectory : null;
    }

    /**
     * Only builds the path for an arbitrary app id; does not create it and does not touch
     * mResourcesDirectory.
     */
    public static File getResourceDirectoryForAppId(String appId) {
        final File storageDirecory = new File(TabletizeApplication.getContext().getExternalFilesDir(null), appId);
        return storageDirecory;
    }

    public static File getPageCacheDirectory() {
        return initPageCacheFolder() ? mCachePageDirectory : null;
    }

    /**
     * Recomputes the path from the current config app id. mkdir creates only the last level, so
     * this relies on the external files directory already existing. Returns false when creation
     * fails.
     */
    private static boolean initResourcesFolder() {

        final File externalDir = TabletizeApplication.getContext().getExternalFilesDir(null);

        final File storageDirecory = new File(externalDir, ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().getAppId());
        mResourcesDirectory = storageDirecory;

        return !mResourcesDirectory.exists() ? mResourcesDirectory.mkdir() : true;
    }

    private static boolean initPageCacheFolder() {

        final File pagecacheDir = TabletizeApplication.getContext().getExternalFilesDir(null);
        mCachePageDirectory = new File(pagecacheDir, ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().getAppId() + File.separator + "cache");
        // mkdir does not create parents, so this succeeds only once the app-id folder exists.
        // Until initResourcesFolder has created it, getPageCachePath returns null.
        return !mCachePageDirectory.exists() ? mCachePageDirectory.mkdir() : true;
    }

    /**
     * Deletes the direct children of <app id>/cache and then the folder itself. File.delete fails
     * on non-empty subfolders, and a folder left non-empty stays in place.
     */
    public static void resetPageCacheFolder(String appId) {

        final File cacheDir = TabletizeApplication.getContext().getExternalFilesDir(null);
        File cacheDir1 = new File(cacheDir, appId + File.separator + "cache");

        if (cacheDir1.exists()) {
            String[] content = cacheDir1.list();

            for (String file : content) {
                new File(cacheDir1, file).delete();
            }

            cacheDir1.delete();
        }
    }

    /**
     * Deletes the direct children of the app-id folder, then the folder. The "cache" subfolder is
     * one of those children and is removed only if it is already empty, so resetPageCacheFolder
     * must run first for the outer delete to succeed.
     */
    public static void resetResourceFolder(String appId) {

        final File resDir = TabletizeApplication.getContext().getExternalFilesDir(null);
        File resDir1 = new File(resDir, appId);

        if (resDir1.exists()) {
            String[] content = resDir1.list();

            for (String file : content) {
                new File(resDir1, file).delete();
            }

            resDir1.delete();
        }
    }

    public static boolean isResourceInAssets(String resource, String assetFolder) throws Exception {

        Context ctx = TabletizeApplication.getContext();
        URI resourceUri = new URI(resource);
        String path = resourceUri.getPath();
        String filename = path.substring(path.lastIndexOf('/') + 1);

        boolean exists = false;
        AssetManager assetManager = ctx.getAssets();
        for (String asset : assetManager.list(assetFolder)) {
            if (asset.equals(filename)) {
                exists = true;
                break;
            }
        }

        return exists;
    }

    public static TAndroidResourceWrapper resolveResourcePath(String resource, Class<?> expectedClass) {
        String app = resource.substring(resource.lastIndexOf('/') + 1);
        String resourceName = replaceDotsInFileName(app);

        int resourceId = getResId(removeFileExtension(resourceName), expectedClass);
        String expectedPath = getResourcePath(resourceName);

        if (!new File(expectedPath).exists()) expectedPath = resource;
        TAndroidResourceWrapper result = new TAndroidResourceWrapper(resourceId, expectedPath);
        return result;
    }

    /*
     * Replaces the dots of the name part with underscores, keeping the extension.
     */
    public static String replaceDotsInFileName(String filename) {

        // Only the last dot survives as the extension separator: "a.b.c.png" becomes "a_b_c.png",
        // and a trailing dot such as "a.b." gives "a_b.". Null returns null.
        String fileNFormattedInText;

        if (filename == null) {
            fileNFormattedInText = null;
        } else {
            if(filename.lastIndexOf(".") != -1) //names without an extension are returned unchanged
            {
                String ext = "", resourceName_noext = "";

                try {
                    // With lastIndexOf known to be non-negative, both substrings are in range, so
                    // the catch is not reached for ordinary strings.
                    ext = filename.substring(filename.lastIndexOf(".") + 1);
                    resourceName_noext = (String) filename.subSequence(0, filename.lastIndexOf("."));
                    resourceName_noext = resourceName_noext.replace('.', '_');

                } catch (Exception e) {
                    e.printStackTrace();
                }
                fileNFormattedInText = resourceName_noext + "." + ext;
            }else{
                fileNFormattedInText = filename;
            }
        }
        return fileNFormattedInText;
    }

    /**
     * Strips from the last dot only when that dot is not the first character, so ".png" is
     * returned whole and "a.tar.gz" becomes "a.tar".
     */
    private static String removeFileExtension(String filename) {
        String fileNConv = filename;
        int lastPeriodPos = filename.lastIndexOf('.');
        if (lastPeriodPos > 0) {
            fileNConv = filename.substring(0, lastPeriodPos);
        }

        return fileNConv;
    }

    /**
     * Returns the text after the last dot, so "a.tar.gz" gives "gz". Returns null when there is no
     * dot or the only dot is first, as in ".png". Throws on a null name.
     */
    public static String getFileExtension(String filename) {

        String fileNConv = null;
        int lastPeriodPos = filename.lastIndexOf('.');

        if (lastPeriodPos > 0) {
            fileNConv = filename.substring(lastPeriodPos + 1, filename.length());
        }

        return fileNConv;
    }

    /**
     * Reads a static int field by its exact name through reflection. The argument to getInt is
     * ignored for static fields. Any failure, such as a missing or non-int field, is printed and
     * yields -1.
     */
    private static int getResId(String variableName, Class<?> c) {

        int resId = -1;
        try {
            Field idField = c.getDeclaredField(variableName);
            resId = idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resId;
    }

    /**
     * "Local" means java.net.URL rejects the string. Anything with a protocol URL knows, including
     * "file:", counts as non-local, while "/sdcard/x.png" or "img.png" counts as local.
     */
    public static boolean isLocalPath(String path) {
        boolean isLocal = true;
        try {
            new URL(path);
            isLocal = false;
        }
        catch (MalformedURLException ex) {
            // not have url format
        }
        return isLocal;
    }

    /**
     * Case-insensitive check on the text after the last dot; with no dot the whole string is
     * compared. A query string defeats it: "a.png?x=1" gives "png?x=1" and returns false.
     */
    public static boolean isGraphicResource(String resourceUrl){

        int dot = resourceUrl.lastIndexOf(".");
        String ext = resourceUrl.substring(dot+1, resourceUrl.length());

        return ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("jpg") ||
                ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("svg") ||
                ext.equalsIgnoreCase("gif");
    }

    /**
     * Scales the page so its longer side becomes 1136 on small or normal devices and 2048
     * otherwise, keeping the aspect ratio. Example: 1000x750 on a normal device gives scale 1.136
     * and a size of 1136x852. The URL itself is rewritten by RemoteUtils.convertTabletizePageUrl.
     */
    public static String getPageResizedUrl(String originalUrl, int pageWidth, int pageHeight){

        String url = originalUrl;
        float width = pageWidth;
        float height = pageHeight;


        float max = Math.max(width, height);
        int screenMax;
        if(DeviceUtils.getDeviceSizeString().equalsIgnoreCase("android_small") ||
                DeviceUtils.getDeviceSizeString().equalsIgnoreCase("android_normal")){
                screenMax = 1136;
        }else
            screenMax = 2048;

        float scale = screenMax / max;
        width *= scale;
        height *= scale;

        // The casts truncate, so fractional pixels are dropped rather than rounded.
        Point contentViewSize = new Point((int)width, (int)height);

        url = RemoteUtils.convertTabletizePageUrl(url, contentViewSize);

        return url;
    }

    /**
     * The scale comes from the page's longer side but is applied to the annotation size. Example:
     * a 1024x768 page on a large device gives scale 2.0, so a 100x50 annotation is requested at
     * 200x100.
     */
    public static String getAnnotationResizedUrl(String originalUrl, int pageWidth, int pageHeight, int annotationWidth, int annotationHeight){

        int width = pageWidth;
        int height = pageHeight;
        int max = Math.max(width, height);
        int screenMax;
        if(DeviceUtils.getDeviceSizeString().equalsIgnoreCase("android_small") ||
                DeviceUtils.getDeviceSizeString().equalsIgnoreCase("android_normal")){
            screenMax = 1136;
        }else
            screenMax = 2048;

        // The float cast is needed, because integer division such as 2048/1536 would give 1
        // instead of about 1.33.
        float scale = screenMax / (float)max;
        width = (int) (annotationWidth * scale);
        height = (int) (annotationHeight * scale);

        String url = RemoteUtils.convertTabletizeResourceUrl(originalUrl, new Point(width, height));

        return url;
    }

    /**
     * Controlla se un file e' presente nella cartella assets indicata
     * @param assetName: nome del file da cercare
     * @param assetFolder: cartella degli assets in cui cercare
     * @return true se il file e' presente.
     */
    public static boolean checkIfInAssets(String assetName, String assetFolder) {

        // Matches the exact name among direct children only. An IOException while listing leaves
        // the list null, and the result is then false.
        boolean presence = false;
        AssetManager assetM = TabletizeApplication.getContext().getAssets();

        List<String> assetList = null;
        try {
            assetList = Arrays.asList(assetM.list(assetFolder));
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (assetList != null && assetList.contains(assetName)) {
            presence = true;
        }
        return presence;
    }

    /**
     * Runs extraction synchronously from assets/<folder>, then broadcasts done=true. That
     * broadcast is sent even when extraction was cancelled or nothing was copied.
     */
    public static void extractZipAssets(String folder) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TabletizeApplication.getContext());

        ResourceUtils.extractAssets(folder);
        Intent updateIntent = new Intent("extract");
        updateIntent.putExtra("msg",TabletizeApplication.getContext().getString(R.string.splash_status_copy));
        updateIntent.putExtra("done",true);
        TabletizeApplication.getContext().sendBroadcast(updateIntent);
    }

    /**
     * True only when every configured expansion file exists on disk with its expected size. With
     * no files configured, the loop is skipped and the result is true.
     */
    public static boolean expansionFilesDelivered() {

        for (TabletizeXAPKFile xf : ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().getAPKFiles()) {
            String fileName = Helpers.getExpansionAPKFileName(TabletizeApplication.getContext(), xf.mIsMain, xf.mFileVersion);
            if (!Helpers.doesFileExist(TabletizeApplication.getContext(), fileName, xf.mFileSize, false))
                return false;
        }
        return true;
    }

    /**
     * Two passes over assets/<appId>: first each asset is classified, then plain files are copied
     * and archives are unpacked. A failed listing extracts nothing.
     */
    private static void extractAssets(String appId) {

        AssetManager assetsM = TabletizeApplication.getContext().getAssets();
        String[] pagesList = null;

        try {
            pagesList = assetsM.list(appId);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        if (pagesList != null) {

            HashMap<String, Integer> zipFiles = new HashMap<>();
            ArrayList<String> regularFiles = new ArrayList<>();
            countAssetFiles(pagesList, appId, zipFiles, regularFiles);
            extractRegularFiles(regularFiles);
            extractZipFiles(zipFiles);
        }
    }

    /**
     * Opens each asset and reads it through ZipInputStream. An asset with at least one entry is
     * stored in the map with its entry count; one with none goes in the plain list. Assets that
     * cannot be opened, such as subfolders, land in neither. A cancel during the scan stops
     * counting, so an archive cut off before its first entry is listed as a plain file.
     */
    private static void countAssetFiles(String[] assetList, String folder, HashMap<String, Integer> zipFilesOut, List<String> regularFilesOut){

        for (String file : assetList) {

            String assetPath = file;
            if (folder != "")
                assetPath = folder + "/" + file;

            InputStream is = null;
            try {
                is = TabletizeApplication.getContext().getAssets().open(assetPath);
            } catch (Exception e) {

            }

            if (is != null) {

                // Extract the zip
                ZipInputStream zin = null;
                try {
                    zin = new ZipInputStream(is);
                } catch (Exception e) {

                }
                if (zin != null) {
                    try {
                        int zipCount = 0;
                        ZipEntry ze = null;
                        // A stream that is not a zip gives no entry, so zipCount stays 0. An
                        // IOException while reading leaves the asset out of both outputs.
                        while ((ze = zin.getNextEntry()) != null) {

                            if(mCancelExtraction)
                                break;

                            if (ze != null){
                                zipCount++;
                            }
                        }
                        if (zipCount > 0)
                            zipFilesOut.put(assetPath, zipCount);
                        else
                            regularFilesOut.add(assetPath);

                        zin.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

        }

    }

    /**
     * Copies each plain asset to the resources folder under its flattened last segment, skipping
     * files that already exist. It first broadcasts max, then one progress broadcast after each
     * file's copy and another once progressCount has been incremented.
     */
    private static void extractRegularFiles(ArrayList<String> files){

        if(files != null) {

            int fileCount = files.size();

            Intent updateIntent = new Intent("extract");
            if (fileCount > 0) {
                updateIntent.putExtra("msg", TabletizeApplication.getContext().getString(R.string.splash_status_copy));
                updateIntent.putExtra("max", fileCount);
                TabletizeApplication.getContext().sendBroadcast(updateIntent);

            }

            int progressCount = 0;
            for (String file : files) {

                    String assetPath = file;

                    //define where to save
                    String fileName = Uri.parse(assetPath).getLastPathSegment();
                    // A null path, because the folder cannot be created, skips the file without
                    // counting progress.
                    String pagePath = ResourceUtils.getResourcePath(fileName);

                    if (pagePath != null) {
                        File outputFile = new File(pagePath);
                        InputStream is = null;
                        FileOutputStream bos = null;

                        try {
                            // An existing output counts as done: it is not copied again but is
                            // still queued for caching and counted in progress.
                            if (!outputFile.exists()) {

                                is = TabletizeApplication.getContext().getAssets().open(assetPath);
                                bos = new FileOutputStream(outputFile);
                                byte[] buffer = new byte[BaseConstants.BUFFER_SIZE];
                                int count;
                                long totalRead = 0;

                                long totalBytes = 0;
                                try {
                                    AssetFileDescriptor fd = TabletizeApplication.getContext().getAssets().openFd(assetPath);
                                    totalBytes = fd.getLength();
                                    fd.close();
                                } catch (IOException e) {
                                    // compressed assets cannot be opened as a descriptor
                                }

                                if (updateIntent.getExtras() != null)
                                    updateIntent.getExtras().clear();

                                updateIntent.putExtra("msg", TabletizeApplication.getContext().getString(R.string.splash_status_unzip));
                                updateIntent.putExtra("progress", progressCount);
                                updateIntent.putExtra("max", fileCount);

                                // On cancel the copy loop stops with a partial file, which the
                                // finally block deletes.
                                while ((count = is.read(buffer)) != -1) {

                                    if(mCancelExtraction)
                                        break;

                                    bos.write(buffer, 0, count); //write buffer to the outputfile
                                    totalRead += count;
                                }
                                TabletizeApplication.getContext().sendBroadcast(updateIntent);
                                bos.flush();
                                bos.close();

                                is.close(); //close the stream connection
                            }

                            // Only image extensions are queued for caching, whether the file was
                            // just copied or already present.
                            if (isGraphicResource(outputFile.getPath()))
                                TabletizeApplication.enqueueFileCache(outputFile.getPath());

                        } catch (Exception e) {
                            // On any error both streams are closed and the partial output is
                            // deleted. The continue then skips the progress increment for this
                            // file.
                            e.printStackTrace();
                            closeQuietly(is);
                            closeQuietly(bos);
                            outputFile.delete();
                            continue;
                        } finally{

                            // Runs on every path, including after continue. When cancelled, it
                            // deletes the current output file and the break ends the loop,
                            // overriding the continue.
                            if(mCancelExtraction && outputFile.exists()){
                                outputFile.delete();
                                break;
                            }
                        }

                        // A fresh Intent is built for each report so no extras carry over from the
                        // copy broadcast.
                        progressCount++;
                        updateIntent = new Intent("extract");
                        updateIntent.putExtra("msg", TabletizeApplication.getContext().getString(R.string.splash_status_copy));
                        updateIntent.putExtra("progress", progressCount);
                        updateIntent.putExtra("max", fileCount);
                        TabletizeApplication.getContext().sendBroadcast(updateIntent);
                    }
            }
        }
    }

    /**
     * max is the sum of the entry counts from countAssetFiles, so progress counts entries rather
     * than archives. Non-directory entries are written flat into the resources folder by their
     * flattened last segment.
     */
    private static void extractZipFiles(HashMap<String, Integer> files){

        if(files != null) {

            int fileCount = 0;

            for (String key : files.keySet()) {
                fileCount += files.get(key);
            }

            Intent updateIntent = new Intent("extract");
            if (fileCount > 0) {
                updateIntent.putExtra("msg",TabletizeApplication.getContext().getString(R.string.splash_status_unzip));
                updateIntent.putExtra("max",fileCount);
                TabletizeApplication.getContext().sendBroadcast(updateIntent);

            }

            int progressCount = 0;
            for (String key : files.keySet()) {

                String assetPath = key;

                //define where to save
                String fileName = Uri.parse(assetPath).getLastPathSegment();
                String pagePath = ResourceUtils.getResourcePath(fileName);

                if (pagePath != null) {

                    File outputFile = new File(pagePath);
                    InputStream is = null;
                    ZipInputStream zin = null;
                    FileOutputStream bos = null;
                    File partialOut = null;

                    try {
                        // The whole archive is skipped only if a file named after the archive
                        // already exists in the resources folder. Otherwise each entry is checked
                        // on its own below.
                        if (!outputFile.exists()) {
                            is = TabletizeApplication.getContext().getAssets().open(assetPath);

                            // Extract the zip
                            zin = new ZipInputStream(is);

                            ZipEntry ze;

                            while ((ze = zin.getNextEntry()) != null) {

                                if(mCancelExtraction)
                                    break;

                                if (!ze.isDirectory()) {

                                    // Only the last segment of the entry path is kept. Entries
                                    // with the same name in different folders map to one file, and
                                    // the later one is skipped as already existing.
                                    String filename = Uri.parse(ze.getName()).getLastPathSegment();
                                    File zipOut = new File(ResourceUtils.getResourcePath(filename));
                                    if (!zipOut.exists()) {
                                        // Tracks the file being written so the catch can delete an
                                        // incomplete entry. It is cleared once that file is
                                        // closed.
                                        partialOut = zipOut;
                                        bos = new FileOutputStream(zipOut);
                                        byte[] buffer = new byte[BaseConstants.BUFFER_SIZE];
                                        int count;
                                        long totalRead = 0;
                                        long totalBytes = ze.getSize();

                                        Intent updateIntent1 = new Intent("extract");
                                        if (updateIntent1.getExtras() != null)
                                            updateIntent1.getExtras().clear();

                                        updateIntent1.putExtra("msg", TabletizeApplication.getContext().getString(R.string.splash_status_unzip));
                                        updateIntent1.putExtra("progress", progressCount);
                                        updateIntent1.putExtra("max", fileCount);

                                        while ((count = zin.read(buffer)) != -1) {

                                            // Stop if the extraction has been cancelled
                                            if(mCancelExtraction)
                                                break;

                                            bos.write(buffer, 0, count); //write buffer to the outputfile
                                            totalRead += count;
                                        }

                                        TabletizeApplication.getContext().sendBroadcast(updateIntent1);
                                        bos.flush();
                                        bos.close();
                                        partialOut = null;

                                        // A cancelled entry is deleted here. The outer loop then
                                        // sees the flag at the next entry and stops.
                                        if(mCancelExtraction && zipOut.exists()){
                                            zipOut.delete();
                                        }
                                    }

                                    // Incremented for every non-directory entry, including ones
                                    // skipped because they already existed. Directory entries are
                                    // not counted.
                                    progressCount++;
                                    Intent updateIntent1 = new Intent("extract");
                                    updateIntent1.putExtra("msg",TabletizeApplication.getContext().getString(R.string.splash_status_unzip));
                                    updateIntent1.putExtra("progress", progressCount);
                                    updateIntent1.putExtra("max", fileCount);
                                    TabletizeApplication.getContext().sendBroadcast(updateIntent1);
                                }
                            }
                            zin.close();
                            is.close(); //close the stream connection
                        }

                        // Queues the path named after the archive itself, not the extracted
                        // entries, and does so without checking the extension.
                        TabletizeApplication.enqueueFileCache(outputFile.getPath());

                    } catch (Exception e) {
                        // Entries extracted before the error stay on disk. Only the partially
                        // written one is removed, and the loop goes on to the next archive.
                        e.printStackTrace();
                        closeQuietly(bos);
                        if (partialOut != null)
                            partialOut.delete();
                        closeQuietly(zin);
                        closeQuietly(is);
                    }
                }
            }
        }
    }

    /**
     * Acts only when the config says assets are not unzipped from the APK and every expansion file
     * is present. It writes each entry of the combined main and patch expansion zip to its
     * getResourcePath location. Progress uses the entry index i out of the entry count, and
     * percent is sent within a file.
     */
    public static void extractExpansionFiles(int mainVersion, int patchVersion) {
        {
            if (!ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().unzipAssets()) {

                if (ResourceUtils.expansionFilesDelivered()) {
                    ZipResourceFile expansionFile = null;

                    try {
                        expansionFile = APKExpansionSupport.getAPKExpansionZipFile(
                                TabletizeApplication.getContext(),
                                mainVersion,
                                patchVersion);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (expansionFile != null) {
                        ZipResourceFile.ZipEntryRO[] zip = expansionFile.getAllEntries();

                        Intent updateIntent = new Intent("extract");
                        if (zip.length > 0) {
                            updateIntent.putExtra("msg", TabletizeApplication.getContext().getString(R.string.splash_status_unzip));
                            updateIntent.putExtra("max", zip.length);
                            TabletizeApplication.getContext().sendBroadcast(updateIntent);

                        }

                        for (int i = 0; i < zip.length; i++) {

                            if(mCancelExtraction)
                                break;

                            ZipResourceFile.ZipEntryRO entry = zip[i];
                            String fileName = entry.mFileName;

                            InputStream is = null;

                            try {

                                // Open input stream
                                is = expansionFile.getInputStream(entry.mFileName);

                                if (is == null) {
                                    continue;
                                }

                                //define where to save
                                String resourcePath = ResourceUtils.getResourcePath(fileName);
                                // Null means the resources folder could not be created; the entry
                                // is skipped without a progress broadcast.
                                if (resourcePath == null) {
                                    continue;
                                }
                                File pagePath = new File(resourcePath);
                                long totalBytes = 0;

                                // Existing files are not rewritten. They go to the else branch,
                                // which still queues images for caching and reports progress i.
                                if (pagePath != null && !pagePath.exists()) {

                                    OutputStream outputStream = new FileOutputStream(pagePath);

                                    try {
                                        try {
                                            byte[] buffer = new byte[BaseConstants.BUFFER_SIZE];
                                            int count;
                                            long totalRead = 0;

                                            totalBytes = entry.mUncompressedLength;

                                            Intent updateIntent1 = new Intent("extract");
                                            if (updateIntent1.getExtras() != null)
                                                updateIntent1.getExtras().clear();

                                            updateIntent1.putExtra("msg", TabletizeApplication.getContext().getString(R.string.splash_status_unzip));
                                            updateIntent1.putExtra("progress", i);
                                            updateIntent1.putExtra("max", zip.length);

                                            while ((count = is.read(buffer)) != -1) {

                                                // Stop if the extraction has been cancelled
                                                if(mCancelExtraction)
                                                    break;

                                                outputStream.write(buffer, 0, count);
                                                totalRead += count;

                                                // Long arithmetic yields a whole percentage: 4096
                                                // bytes read of 10000 gives 40. The zero check
                                                // avoids dividing by an unknown length. A broadcast
                                                // is sent after every buffer, so large files produce
                                                // many broadcasts.
                                                if (totalBytes != 0) {
                                                    updateIntent1.getExtras().remove("percent");
                                                    updateIntent1.putExtra("percent", 100 * totalRead / totalBytes);
                                                }

                                                TabletizeApplication.getContext().sendBroadcast(updateIntent1);
                                            }

                                            outputStream.flush();
                                            outputStream.close();
                                            // Only files written in full, when not cancelled, with
                                            // an image extension are queued for caching.
                                            if (!mCancelExtraction && isGraphicResource(pagePath.getPath()))
                                                TabletizeApplication.enqueueFileCache(pagePath.getPath());
                                        } finally {
                                            // Closing again is harmless once the stream is closed,
                                            // and it closes the stream when a write threw. A
                                            // cancelled file is then deleted so no partial output
                                            // remains.
                                            outputStream.close();
                                            if (mCancelExtraction && pagePath.exists()) {
                                                pagePath.delete();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // Any write error deletes the output, and extraction
                                        // continues with the next entry.
                                        pagePath.delete();
                                    }

                                } else {
                                    if(isGraphicResource(pagePath.getPath()))
                                        TabletizeApplication.enqueueFileCache(pagePath.getPath());

                                    Intent updateIntent1 = new Intent("extract");
                                    if (updateIntent1.getExtras() != null)
                                        updateIntent1.getExtras().clear();

                                    updateIntent1.putExtra("msg", TabletizeApplication.getContext().getString(R.string.splash_status_unzip));
                                    updateIntent1.putExtra("progress", i);
                                    updateIntent1.putExtra("max", zip.length);
                                    TabletizeApplication.getContext().sendBroadcast(updateIntent1);
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }  finally {

                                if (is != null) {
                                    try {
                                        is.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Downloads the zip to <downloadFolder>/tmp.zip and writes each file entry flat into
     * downloadFolder. The "downloadZip" preference is set only after the whole run finishes, so
     * this runs once per install and a failed run is retried on the next call. It ignores the
     * cancel flag. Errors from the download or from reading an entry propagate to the caller.
     */
    public static void extractRemoteZipToPathSync(String zipUrl, String downloadFolder) throws Exception{

        if (zipUrl == null || downloadFolder == null) {
            throw new IllegalArgumentException("url or path is invalid!");
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TabletizeApplication.getContext());
        if (!prefs.getBoolean("downloadZip", false)) {

            File tmpFile = RemoteUtils.downloadFileSync(zipUrl, downloadFolder + File.separator + "tmp.zip");

            ZipFile zipFile = new ZipFile(tmpFile);
            // For encrypted archives the password is an MD5 computed by EncryptionUtils from the
            // configured app id plus a fixed suffix.
            if (zipFile.isEncrypted()) {

                String pass =  EncryptionUtils.getmd5(ATabletizeAppConfig.TabletizeConfigFactory.getFactory().getAppConfig().getAppId() + "YOUR_ZIP_KEY_SUFFIX");
                zipFile.setPassword(pass);
            }

            List fileHeaderList = zipFile.getFileHeaders();

            int progressCount = 0;
            // fileCount includes directory headers while progressCount counts only files, so the
            // last progress value can stay below max.
            int fileCount = fileHeaderList.size();
            Intent updateIntent = new Intent("extract");
            for(Object fileH : fileHeaderList) {

                String filename = "";
                filename = ((FileHeader)fileH).getFileName();

                if(!((FileHeader)fileH).isDirectory()) {

                    if(fileCount > 0) {
                        updateIntent = new Intent("extract");
                        updateIntent.putExtra("msg", TabletizeApplication.getContext().getString(R.string.splash_status_unzip));
                        updateIntent.putExtra("progress", progressCount);
                        updateIntent.putExtra("max", fileCount);
                        TabletizeApplication.getContext().sendBroadcast(updateIntent);
                    }

                    // Flattening keeps only the last segment: "pages/p1.v2.html" becomes
                    // "p1_v2.html". Same-named entries in different folders therefore map to one
                    // file.
                    filename = replaceDotsInFileName(Uri.parse(filename).getLastPathSegment());
                    File zipOut = new File(downloadFolder + File.separator + filename);
                    FileOutputStream bos = null;
                    // An existing file is not rewritten but is still queued for caching and
                    // counted in progress.
                    if (!zipOut.exists()) {
                        try {
                            bos = new FileOutputStream(zipOut);
                        }catch (Exception e){
                            e.printStackTrace();
                            // An entry whose output cannot be created is skipped without counting
                            // progress.
                            continue;
                        }
                        byte[] buffer = new byte[BaseConstants.BUFFER_SIZE];
                        int count;
                        long totalRead = 0;
                        long totalBytes = ((FileHeader) fileH).getUncompressedSize();

                        updateIntent = new Intent("extract");
                        InputStream is = null;
                        try {
                            is = zipFile.getInputStream((FileHeader) fileH);


                            while ((count = is.read(buffer)) != -1) {

                                bos.write(buffer, 0, count); //write buffer to the outputfile
                                totalRead += count;

                                if (updateIntent.getExtras() != null)
                                    updateIntent.getExtras().clear();

                                updateIntent.putExtra("msg", TabletizeApplication.getContext().getString(R.string.splash_status_unzip));
                                updateIntent.putExtra("progress", progressCount);
                                updateIntent.putExtra("max", fileCount);
                                // Same whole-percentage arithmetic as the expansion extraction,
                                // guarded against a zero size.
                                if (totalBytes != 0) {
                                    updateIntent.putExtra("percent", 100 * totalRead / totalBytes);
                                }

                                TabletizeApplication.getContext().sendBroadcast(updateIntent);
                            }

                            is.close();
                            bos.flush();
                            bos.close();
                        } catch (Exception e) {
                            // Removes the partial entry and the temporary zip before rethrowing,
                            // so the "downloadZip" flag stays unset and the next call downloads
                            // again.
                            closeQuietly(is);
                            closeQuietly(bos);
                            zipOut.delete();
                            tmpFile.delete();
                            throw e;
                        }
                    }

                    // Every extracted file is queued for caching whatever its type, unlike the
                    // asset and expansion paths, which queue only images.
                    TabletizeApplication.enqueueFileCache(zipOut.getPath());
                    progressCount++;
                }
            }

            tmpFile.delete();
            if(fileCount > 0) {
                updateIntent = new Intent("extract");
                updateIntent.putExtra("msg", TabletizeApplication.getContext().getString(R.string.splash_status_unzip));
                updateIntent.putExtra("done", true);
                TabletizeApplication.getContext().sendBroadcast(updateIntent);
            }

            // commit() writes synchronously, so the flag is stored before the method returns, and
            // later calls skip the download entirely.
            prefs.edit().putBoolean("downloadZip", true).commit();
        }
    }

}
