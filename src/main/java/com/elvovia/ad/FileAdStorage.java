/*
 * Persists ad responses, their media parts, shared resource files and several config files in a
 * private subdirectory of the app's files dir. Every data file is paired with an empty "_SUCCESS"
 * marker. writeFileWithMarker writes the data, then the marker. fileExists requires both, and
 * deleteFile removes the marker first, so an interrupted write or delete leaves a file that is
 * treated as absent. All paths are checked to resolve inside the storage directory before writing,
 * deleting or existence checks. loadAds scans the directory at startup, parses each response file
 * and deletes anything no longer referenced by a surviving response.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Each public operation returns an AdResult or AdResult2 carrying STORAGE_ERROR on I/O failure
 * instead of throwing.
 */
class FileAdStorage implements AdRepository {
    private static final String TAG = "com.elvovia.ad.ak";

    private final Context context;
    private final AdResponseParser responseParser;

    public FileAdStorage(Context context, AdResponseParser responseParser) {
        this.context = context;
        this.responseParser = responseParser;
    }

    @Override
    public final AdResult2 clearAll() {
        // The directory is wiped whenever the stored version file is missing, unreadable or holds
        // a different string than this one.
        final String expectedSDKVersion = "20180419";
        AdResult<byte[]> result = readFile("sdk.version");
        if (!result.success || !(new String(result.value)).trim().equals(expectedSDKVersion)) {
            // Data files and their markers are both listed and deleted individually. The loop
            // stops at the first failed delete, leaving the version file unwritten, so the next
            // clearAll will try again.
            File[] files = getStorageDir().listFiles();
            for (File file : files) {
                // keep the user config and its marker file.
                if (file.getName().equals("user_config.txt"))
                    continue;
                if (file.getName().equals("user_config.txt_SUCCESS"))
                    continue;
                if (!file.delete()) {
                    return AdResult2.error(FiveAdListener.ErrorCode.STORAGE_ERROR);
                }
            }
            // Any existing version file was deleted in the loop above, so it is rewritten, with
            // its marker, only after every stale file is gone.
            return writeFileWithMarker(expectedSDKVersion.getBytes(),
                    "sdk.version");
        } else {
            // the saved copy is up-to-date.
            return AdResult2.success();
        }
    }

    @Override
    public final AdResult2 createStorageDir() {
        // Permissions are set only when the directory is created; an existing directory is left as
        // is.
        File storageDir = getStorageDir();
        if (!storageDir.exists()) {
            // create the storage dir, readable by all and writable by this app only
            if (!storageDir.mkdirs() ||
                    !storageDir.setReadable(true, false) ||
                    !storageDir.setWritable(true, true) ||
                    !storageDir.setExecutable(true, false)) {
                return AdResult2.error(FiveAdListener.ErrorCode.STORAGE_ERROR);
            }
        }
        return AdResult2.success();
    }

    @Override
    public final AdResult2 loadAd(AdResponse adResponse) {
        // Parts are checked before resources, and the first missing file ends the call with its
        // error. Files checked earlier keep path and saved set.
        for (AdResponse.AdPart adPart : adResponse.getAdParts()) {
            AdResult2 err = loadAdPart(adResponse, adPart);
            if (!err.success)
                return err;
        }
        for (AdResponse.ResourceFile resourceFile : adResponse.getResourceFiles()) {
            AdResult2 err = loadResource(resourceFile);
            if (!err.success)
                return err;
        }
        return AdResult2.success();
    }

    @Override
    public final AdResult2 loadAdPart(AdResponse adResponse, AdResponse.AdPart adPart) {
        final String filename = getAdPartPath(adResponse, adPart);
        // The whole file is read only to confirm it is present and readable. On success the
        // absolute path is recorded on the part for later playback.
        AdResult<byte[]> result = readFile(filename);
        if (!result.success) {
            return AdResult2.error(result.errorCode);
        }
        adPart.path = getFile(filename).getAbsolutePath();
        adPart.saved = true;
        return AdResult2.success();
    }

    @Override
    public final AdResult2 loadResource(AdResponse.ResourceFile resourceFile) {
        final String filename = getResourcePath(resourceFile);
        AdResult<byte[]> result = readFile(filename);
        if (!result.success) {
            return AdResult2.error(result.errorCode);
        }
        resourceFile.path = getFile(filename).getAbsolutePath();
        resourceFile.saved = true;
        return AdResult2.success();
    }

    @Override
    public final AdResult2 saveAdPart(AdResponse adResponse, AdResponse.AdPart part,
                                      byte[] data) {
        // save part
        final String filePath = getAdPartPath(adResponse, part);
        // On failure writeFileWithMarker has already removed the partial file, and path and saved
        // stay untouched.
        AdResult2 result = writeFileWithMarker(data, filePath);
        if (!result.success)
            return AdResult2.error(result.errorCode);
        part.path = getFile(filePath).getAbsolutePath();
        part.saved = true;

        return AdResult2.success();
    }

    @Override
    public final AdResult2 saveResource(AdResponse.ResourceFile resourceFile, byte[] data) {
        // save resource
        final String filePath = getResourcePath(resourceFile);
        AdResult2 result = writeFileWithMarker(data, filePath);
        if (!result.success)
            return AdResult2.error(result.errorCode);
        resourceFile.path = getFile(filePath).getAbsolutePath();
        resourceFile.saved = true;
        return AdResult2.success();
    }

    @Override
    public final AdResult2 saveSlotConfig(MediaConfig slotConfig) {
        // The old copy and its marker are removed first, so a crash during the rewrite leaves no
        // file rather than a half-written one that looks complete.
        deleteFile("media_config.json");
        return writeFileWithMarker(slotConfig.json.getBytes(), "media_config.json");
    }

    @Override
    public final AdResult<String> loadSlotConfig() {
        // A missing file is a success with an empty string, not an error. Callers must treat "" as
        // not configured.
        if (!fileExists("media_config.json")) {
            return AdResult.success("");
        }
        AdResult<byte[]> result = readFile("media_config.json");
        if (!result.success) {
            return AdResult.error(result.errorCode);
        }
        return AdResult.success(new String(result.value));
    }

    @Override
    public final AdResult2 saveUserConfig(@NonNull AdRequest request) {
        // Stores request.toString(); loadUserConfig returns that text unparsed.
        deleteFile("user_config.txt");
        return writeFileWithMarker(request.toString().getBytes(), "user_config.txt");
    }

    @Override
    public final AdResult<String> loadUserConfig() {
        if (!fileExists("user_config.txt")) {
            return AdResult.success("");
        }
        AdResult<byte[]> result = readFile("user_config.txt");
        if (!result.success) {
            return AdResult.error(result.errorCode);
        }
        return AdResult.success(new String(result.value));
    }

    @Override
    public final AdResult2 saveMetaData(MutableMetaData mutableMetaData) {
        // The metadata is stored in whatever text form MutableMetaData.toString produces.
        deleteFile("ad_mutable_meta_data.csv");
        return writeFileWithMarker(mutableMetaData.toString().getBytes(),
                "ad_mutable_meta_data.csv");
    }

    @Override
    public final AdResult<String> loadMetaData() {
        if (!fileExists("ad_mutable_meta_data.csv")) {
            return AdResult.success("");
        }
        AdResult<byte[]> result = readFile("ad_mutable_meta_data.csv");
        if (!result.success) {
            return AdResult.error(result.errorCode);
        }
        return AdResult.success(new String(result.value));
    }

    @Override
    public final AdResult<AdResponseList> loadAds() {
        // The list starts empty, so an empty directory yields a successful empty list.
        AdResponseList responseList = new AdResponseList();
        responseList.responses = new ArrayList<>();
        File[] files = getStorageDir().listFiles();
        for (File file : files) {
            String filename = file.getName();
            // For example "abc.response.json" ends with "response.json" and is parsed as a
            // response. If it is unreadable it is deleted; if parsing throws JSONException it
            // falls through to the delete at the end of the loop.
            if (filename.endsWith("response.json")) {
                AdResult<byte[]> result = readFile(filename);
                if (!result.success) {
                    deleteFile(filename);
                    continue;
                }
                try {
                    AdResponse response = responseParser.parse(new String(result.value));
                    responseList.responses.add(response);
                    continue;
                } catch (JSONException e) {
                    // an unparsable response is deleted below.
                }
            } else {
                // these files are not ad part files
                if (filename.equals("sdk.version")
                        || filename.equals("media_config.json")
                        || filename.equals("user_config.txt")
                        || filename.equals("media_user_attribute.txt")
                        || filename.equals("ad_mutable_meta_data.csv")) {
                    continue;
                }
                // Markers are skipped here; deleteFile removes a marker together with its data
                // file.
                if (filename.endsWith("_SUCCESS")) {
                    // marker file.
                    continue;
                }
                // Resource files are kept regardless of which responses exist; deleteAd also
                // leaves them alone.
                if (filename.startsWith("resource.")) {
                    // resource file
                    continue;
                }
                // the remaining file names follow the "responseId.hash.ext" pattern.
                int extPos = filename.indexOf('.');
                // With part file "abc.12345.mp4" the text before the first dot is "abc", so the
                // part survives only if "abc.response.json" and its marker both exist.
                String responseId = filename.substring(0, extPos);
                if (fileExists(responseFileName(responseId))) {
                    // this file is referenced from the response file.
                    continue;
                }
            }
            // Reached for orphaned part files and for response files that could not be parsed.
            deleteFile(filename);
        }
        return AdResult.success(responseList);
    }

    private AdResult2 writeFileWithMarker(byte[] data, String filename) {
        // A failed data write deletes the file so no partial data remains. The marker is written
        // only after writeFile has synced the data to disk.
        AdResult2 result = writeFile(data, filename);
        if (!result.success) {
            deleteFile(filename);
            return result;
        }
        // write marker file to indicate that the data being written is complete.
        result = writeFile(new byte[0], filename + "_SUCCESS");
        if (!result.success) {
            // If the marker cannot be written the data file is deleted too, so callers never see
            // data without a marker.
            deleteFile(filename);
            return result;
        }
        return AdResult2.success();
    }

    private static String responseFileName(String responseId) {
        return responseId + ".response.json";
    }

    private AdResult<byte[]> readFile(String filename) {
        FileInputStream inputStream = null;
        try {
            // A data file without its marker is treated as broken: both are deleted and
            // STORAGE_ERROR is returned.
            if (!fileExists(filename)) {
                deleteFile(filename);
                throw new IOException("file is not saved properly.");
            }
            File file = getFile(filename);
            inputStream = new FileInputStream(file);
            // The buffer is sized from the channel's current size, so the cast limits a file to
            // Integer.MAX_VALUE bytes.
            byte[] data = new byte[(int) inputStream.getChannel().size()];
            inputStream.read(data);
            return AdResult.success(data);
        } catch (IOException e) {
            return AdResult.error(FiveAdListener.ErrorCode.STORAGE_ERROR);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                return AdResult.error(FiveAdListener.ErrorCode.STORAGE_ERROR);
            }
        }
    }

    private AdResult2 writeFile(byte[] data, String filename) {
        FileOutputStream outputStream = null;
        try {
            File file = getFile(filename);
            // The canonical-path check rejects names such as "../x" that would resolve outside the
            // storage directory.
            if (!isInStorageDir(file)) {
                throw new IOException("file name is out of the storage dir.");
            }

            outputStream = new FileOutputStream(file);
            outputStream.write(data);

            // The file is made readable by all users, matching the directory's permissions from
            // createStorageDir.
            if (!file.setReadable(true, false)) {
                return AdResult2.error(FiveAdListener.ErrorCode.STORAGE_ERROR);
            }
            outputStream.flush();
            // The sync forces the bytes to the device before the caller writes the marker, so a
            // present marker implies complete data.
            outputStream.getFD().sync();
        } catch (IOException e) {
            return AdResult2.error(FiveAdListener.ErrorCode.STORAGE_ERROR);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                return AdResult2.error(FiveAdListener.ErrorCode.STORAGE_ERROR);
            }
        }
        return AdResult2.success();
    }

    private void deleteFile(String filename) {
        // Both paths must lie inside the storage directory; otherwise nothing is deleted. Delete
        // results are ignored.
        File markerFile = getFile(filename + "_SUCCESS");
        File file = getFile(filename);
        if (!isInStorageDir(markerFile) || !isInStorageDir(file)) {
            return;
        }
        // delete the marker first, then the data file.
        markerFile.delete();
        // Deleting the marker before the data means an interrupted delete leaves data without a
        // marker, which fileExists reports as absent.
        file.delete();
    }

    private File getFile(String filename) {
        return new File(getStorageDir(), filename);
    }

    private boolean isInStorageDir(File file) {
        try {
            // The separator is appended so that the directory itself and a sibling such as
            // "com.elvovia.adX" do not pass the prefix test. An IOException counts as outside.
            String base = getStorageDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private boolean fileExists(String filename) {
        File markerFile = getFile(filename + "_SUCCESS");
        File file = getFile(filename);
        if (!isInStorageDir(markerFile) || !isInStorageDir(file)) {
            return false;
        }
        // Presence means both the data file and its marker exist; either one alone counts as
        // absent.
        return markerFile.exists() && file.exists();
    }

    @Override
    public final boolean hasResource(AdResponse.ResourceFile resourceFile) {
        return fileExists(getResourcePath(resourceFile));
    }

    @Override
    public final boolean hasAd(AdResponse adResponse) {
        // The result is true only when every part and every resource is stored with its marker; a
        // response with neither has nothing to check and returns true.
        for (AdResponse.AdPart adPart : adResponse.getAdParts()) {
            if (!hasAdPart(adResponse, adPart))
                return false;
        }
        for (AdResponse.ResourceFile resourceFile : adResponse.getResourceFiles()) {
            if (!hasResource(resourceFile))
                return false;
        }
        return true;
    }

    @Override
    public final boolean hasAdPart(AdResponse adResponse, AdResponse.AdPart adPart) {
        return fileExists(getAdPartPath(adResponse, adPart));
    }

    private File getStorageDir() {
        // The directory name is fixed under context.getFilesDir(), so all instances built with the
        // same context share it.
        return new File(context.getFilesDir(), "com.elvovia.ad");
    }

    @Override
    public final AdResult2 saveAd(AdResponse adResponse) {
        // Only the raw response JSON is stored; loadAds parses it back with the response parser.
        return writeFileWithMarker(adResponse.rawJson.getBytes(),
                responseFileName(adResponse.id));
    }

    @Override
    public final String getResourcePath(AdResponse.ResourceFile resourceFile) {
        // For name "logo" and extension "png" the result is "resource.logo.png", and extension
        // ".png" gives the same name. That prefix is what loadAds uses to keep resources.
        String name = resourceFile.name;
        String extension = resourceFile.extension;
        return "resource." + name
                + (!extension.startsWith(".") ? "." + extension : extension);
    }

    @Override
    public final String getAdPartPath(AdResponse adResponse,
            AdResponse.AdPart adPart) {
        // The URL's String.hashCode keeps names short and per response. For id "abc", hash 12345
        // and extension "mp4" the result is "abc.12345.mp4"; a negative hash gives e.g.
        // "abc.-7.mp4".
        String prefix = adResponse.id + "." + adPart.url.hashCode();
        String extension = adPart.extension;
        return prefix
                + (!extension.startsWith(".") ? "." + extension : extension);
    }

    @Override
    public final void evictAd(AdResponse adResponse) {
        String responseFileName = responseFileName(adResponse.id);
        // Only the response file and its marker go; the part files remain until the next loadAds
        // finds them without a response and deletes them.
        deleteFile(responseFileName);
    }

    @Override
    public final void deleteAd(AdResponse adResponse) {
        // Resource files are not removed here, since their names do not depend on the response.
        String responseFileName = responseFileName(adResponse.id);
        deleteFile(responseFileName);
        for (AdResponse.AdPart adPart : adResponse.getAdParts()) {
            deleteFile(getAdPartPath(adResponse, adPart));
        }
    }
}
