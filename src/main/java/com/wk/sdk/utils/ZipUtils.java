/*
 * Extracts zip archives into a directory on disk; one method takes a File and the other a path
 * string. Both resolve each entry's output path under the target directory. Through isInsideDir,
 * both reject any entry whose canonical path falls outside that directory by throwing
 * ZipException. extractZip skips directory entries and creates parent folders as it writes files.
 * extractZipFromPath creates directory entries explicitly and wraps each IOException in a new one
 * carrying the cause's text.
 */
package com.wk.sdk.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Zip工具类
 */
public class ZipUtils {

    /**
     * 将指定的zip资源解压到指定的文件目录
     *
     * @param zipFile 压缩文件的文件
     * @param targetDir    解压的目标路径
     * @throws ZipException
     * @throws IOException
     */
    public static void extractZip(File zipFile, String targetDir) throws ZipException, IOException {
        // mkdirs also creates any missing parents of the target directory.
        File desDir = new File(targetDir);
        if (!desDir.exists()) {
            desDir.mkdirs();
        }
        ZipFile zf = new ZipFile(zipFile);
        try {
            for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                if(entry.isDirectory()){
                    // 文件夹无处理
                    continue;
                }
                InputStream in = zf.getInputStream(entry);
                OutputStream out = null;
                try {
                    // The entry name is appended to targetDir as it is, so names containing ".."
                    // are caught only by the canonical-path check below.
                    String entryName = targetDir + File.separator + entry.getName();
                    String str = new String(entryName.getBytes(), "utf-8");
                    File desFile = new File(str);
                    if (!isInsideDir(targetDir, desFile)) {
                        // Both the entry stream and the archive are closed before throwing, and
                        // the finally blocks close them again.
                        in.close();
                        zf.close();
                        throw new ZipException("Zip entry is outside of the target dir: " + entry.getName());
                    }
                    // Parent folders are created on demand because directory entries were skipped;
                    // an existing file is overwritten by the stream opened below.
                    if (!desFile.exists()) {
                        File fileDir = desFile.getParentFile();
                        if (!fileDir.exists()) {
                            fileDir.mkdirs();
                        }
                        desFile.createNewFile();
                    }
                    out = new FileOutputStream(desFile);
                    byte[] buffer = new byte[1024 * 1024];
                    int realLength;
                    // Copies through a 1 MB buffer until read returns 0 or less.
                    while ((realLength = in.read(buffer)) > 0) {
                        out.write(buffer, 0, realLength);
                    }
                } finally {
                    in.close();
                    if (out != null) {
                        out.close();
                    }
                }
            }
        } finally {
            zf.close();
        }
    }

    /**
     * 解压指定路径的zip包到目标目录
     */
    public static void extractZipFromPath(String zipPath, String targetDir) throws IOException {
        ZipFile zipFile = null;
        try {
            File targetDirFile = new File(targetDir);
            if (!targetDirFile.exists()) {
                // Unlike extractZip, mkdir here does not create missing parent folders of the
                // target.
                targetDirFile.mkdir();
            }
            zipFile = new ZipFile(zipPath);
            for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                String zipEntryName = entry.getName();
                InputStream in = null;
                OutputStream out = null;
                try {
                    if (entry.isDirectory()) {
                        // 文件夹
                        String name = entry.getName();
                        // Drops the last character, the trailing '/' of a directory entry, e.g.
                        // "assets/img/" becomes "assets/img".
                        name = name.substring(0, name.length() - 1);
                        File file = new File(targetDir + File.separator + name);
                        ensureInsideDir(targetDir, file, zipEntryName);
                        file.mkdirs();
                    } else {
                        // 文件
                        int index = zipEntryName.lastIndexOf("\\");
                        // Parent folders come from both '\\' and '/' separators. With
                        // "a\\b/c.png", this block creates "a" and the next creates "a\\b", each
                        // checked against the target first.
                        if (index != -1) {
                            File file = new File(targetDir + File.separator
                                    + zipEntryName.substring(0, index));
                            ensureInsideDir(targetDir, file, zipEntryName);
                            file.mkdirs();
                        }
                        index = zipEntryName.lastIndexOf("/");
                        if (index != -1) {
                            File file = new File(targetDir + File.separator
                                    + zipEntryName.substring(0, index));
                            ensureInsideDir(targetDir, file, zipEntryName);
                            file.mkdirs();
                        }
                        File file = new File(targetDir + File.separator
                                + entry.getName());
                        // The check runs before the output stream is opened, so a rejected entry
                        // writes nothing.
                        ensureInsideDir(targetDir, file, zipEntryName);
                        // 输入流
                        in = zipFile.getInputStream(entry);
                        // 输出流
                        out = new FileOutputStream(file);
                        int len = -1;
                        byte[] buf = new byte[1024];
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                        out.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // The ZipException from ensureInsideDir is an IOException, so it is caught
                    // here and rethrown as a plain IOException. The outer catch then wraps it
                    // again, so the message carries the prefix twice.
                    throw new IOException("解压失败：" + e.toString());
                } finally {
                    // Close failures are ignored, so any exception already thrown is the one that
                    // propagates.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new IOException("解压失败：" + e.toString());
        } finally {
            if (zipFile != null) {
                // 关闭资源
                try {
                    zipFile.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static boolean isInsideDir(String targetDir, File file) throws IOException {
        // Both paths are canonicalised, which resolves ".." and symbolic links. The prefix ends
        // with a separator, so a target /data/out does not accept /data/outside/x, while
        // /data/out/../x resolves to /data/x and is rejected.
        String base = new File(targetDir + File.separator).getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // The target itself counts as inside, so an entry that resolves to the target directory
        // passes.
        return path.equals(base) || path.startsWith(prefix);
    }

    private static void ensureInsideDir(String targetDir, File file, String entryName) throws IOException {
        if (!isInsideDir(targetDir, file)) {
            throw new ZipException("Zip entry is outside of the target dir: " + entryName);
        }
    }
}
