/*
 * Filesystem helpers for the app. They list a directory's entries by path suffix, split file names
 * out of paths, copy bundled assets onto disk, delete folder trees, and find the app folder and
 * its tmp subfolder under external storage. getAppFolder and getTmpFolder create their folder as a
 * side effect. cleanAlltmp removes the tmp folder, and the next getTmpFolder call creates it
 * again.
 */
package net.valbenor.opusconverter.utils;

import android.content.Context;
import android.os.Environment;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class FileUtil
{

    /**
     * Collects the full paths of the directory's direct entries whose path ends with any of the
     * given suffixes; for example, with {".opus"}, a folder holding a.opus and b.txt yields
     * [dir/a.opus]. It returns null both when nothing matches and when the directory cannot be
     * listed.
     */
    public static ArrayList<String> getFilesFromDir(String dirpath, String[] formatos)
    {
        ArrayList<String> files = new ArrayList<String>();

        File dir = new File(dirpath);
        // listFiles gives null when the path is not a directory or cannot be read, which leads to
        // the logged branch below.
        File[] f = dir.listFiles();

        if (f != null)
        {
            for (int i = 0; i < f.length; i++)
            {
                String name = f[i].getPath();
                if (hasFormat(name, formatos))
                {
                    files.add(name);
                }
            }

            if (files.size() > 0)
            {
                return files;
            }
            else
                return null;
        }
        else
            Crashlytics.logException(new Exception("[appvendor]Not a dir: " + dirpath));
        return null; //it's not a dir

    }

    /**
     * A case-sensitive suffix test, so "x.OPUS" does not match ".opus"; an empty array gives
     * false.
     */
    public static boolean hasFormat(String path, String[] formatos)
    {
        for (int i = 0; i < formatos.length; i++)
        {
            if (path.endsWith(formatos[i]))
                return true;
        }
        return false;

    }

    public static String getFileWithExtension(String path)
    {
        if (path == null)
            return null;
        // Takes everything after the last separator; with no separator, lastIndexOf is -1, so the
        // whole string comes back. For example, "/a/b.opus" gives "b.opus".
        return path.substring(path.lastIndexOf(File.separator) + 1, path.length());
    }

    /**
     * Strips the directory and then the last dot: "/a/b.tar.gz" gives "b.tar", and "/a/README"
     * gives "README".
     */
    public static String getFileWithoutExtension(String path)
    {
        if (path == null)
            return null;
        String s = path.substring(path.lastIndexOf(File.separator) + 1, path.length());
        if (s.lastIndexOf(".") == -1)
            return s;
        return s.substring(0, s.lastIndexOf("."));
    }

    public static void copyFileFromAsset(String filenameAsset, String folderDestino, String filenameDestino, boolean reWrite,  Context context)
    {
        // Same copy, with no execute permission set.
        copyFileFromAsset(filenameAsset, folderDestino, filenameDestino, reWrite, false,  context);

    }

    /**
     * Writes the asset to folderDestino/filenameDestino, creating the folder first. Any
     * IOException is rethrown unchecked, so callers need not declare it.
     */
    public static void copyFileFromAsset(String filenameAsset, String folderDestino, String filenameDestino, boolean forceRewrite, boolean mustBeExecutable, Context context)
    {
        try
        {
            InputStream ims = context.getAssets().open(filenameAsset);
            String pathDestino = folderDestino + File.separator + filenameDestino;

            File folder = new File(folderDestino);
            if (!folder.exists())
                folder.mkdirs();

            File fileDestino = new File(pathDestino);
            boolean exists = fileDestino.exists();
            boolean sizeOK = true;
            // For any destination path containing "ffmpeg", a file shorter than 14000000 bytes is
            // copied again even without forceRewrite; a missing file has length 0, so it qualifies
            // too.
            if (pathDestino.contains("ffmpeg") && fileDestino.length() < 14000000)
            {
                sizeOK = false;
            }

            if (forceRewrite || !exists || !sizeOK)
            {
                fileDestino.delete();
                FileOutputStream fos = new FileOutputStream(pathDestino);
                byte[] buffer = new byte[4096];
                int n = 0;
                // read returns -1 at end of stream, which ends the loop.
                while ((n = ims.read(buffer)) > 0)
                {
                    fos.write(buffer, 0, n);
                }
                fos.close();
                // Set only after the stream is closed, so the permission applies to the finished
                // file.
                if (mustBeExecutable)
                    fileDestino.setExecutable(true);
            }
            ims.close();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }

    }

    /**
     * Deletes depth-first, children before their folder, because File.delete fails on a non-empty
     * directory. A plain file is just deleted, and a missing path does nothing.
     */
    public static void deleteFolder(String path)
    {
        File folder = new File(path);
        if (folder.exists() && folder.isDirectory()){
            File[] arr = folder.listFiles();
            if(arr!=null)
                for(File f : arr)
                    deleteFolder(f.getPath());
        }
        folder.delete();
    }

    public static String getTmpFolder()
    {
        // The path ends with a separator, so callers can append a file name directly.
        String folder = Environment.getExternalStorageDirectory() + File.separator + "opusconverter" + File.separator + "tmp" + File.separator;
        File f = new File(folder);
        if (!f.exists())
            f.mkdirs();
        return folder;
    }

    public static String getAppFolder()
    {
        String folder = Environment.getExternalStorageDirectory() + File.separator + "opusconverter" + File.separator;
        File f = new File(folder);
        if (!f.exists())
            f.mkdirs();
        return folder;
    }
    /**
     * Deletes the tmp folder itself, not just its contents.
     */
    public static void cleanAlltmp()
    {
        deleteFolder(getTmpFolder());
    }
}
