/*
 * Extracts the file entries of a zip archive into a target directory, creating that directory and
 * any subdirectories needed. Entries are streamed one at a time from a single ZipInputStream.
 * Directory entries and entries whose canonical path falls outside the target are skipped, and any
 * I/O failure stops extraction and yields false.
 */
package cz.dorvezo.softphone.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.NonNull;

public class UnzipUtil {

    /**
     * @return Whether every entry was extracted; on false, files already written stay on disk.
     */
    public static boolean unzip(@NonNull File zip, @NonNull File target) {
        if(zip == null)
            throw new NullPointerException("zip");
        if(target == null)
            throw new NullPointerException("target");
        FileInputStream fis = null;
        ZipInputStream zis = null;
        FileOutputStream fos = null;
        try {
            target.mkdirs();
            fis = new FileInputStream(zip);
            zis = new ZipInputStream(fis);
            // The trailing separator makes the prefix test exact: with target /data/out, a file
            // resolving to /data/output/x does not start with "/data/out/" and is skipped.
            String targetPath = target.getCanonicalPath() + File.separator;
            // Any exception ends the whole extraction and is reported as false.
            for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()){
                File dst = new File(target, entry.getName());
                if (entry.isDirectory())
                    continue;
                // skip entries that would be written outside of the target directory
                if (!dst.getCanonicalPath().startsWith(targetPath))
                    continue;
                // Parents are created for each file because directory entries are skipped above,
                // and an archive may list a file before its folder or without it.
                dst.getParentFile().mkdirs();
                fos = null;
                try {
                    fos = new FileOutputStream(dst);
                    byte[] br = new byte[1024];
                    // read returns -1 at the end of the current entry rather than the whole
                    // archive, so each file gets only its own bytes before getNextEntry moves on.
                    for(int len = 0; -1 != (len = zis.read(br, 0, br.length));){
                        fos.write(br, 0, len);
                    }
                } finally {
                    if(fos != null)
                        fos.close();
                }
            }
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }finally {
            if(zis != null){
                try {
                    zis.close();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            if(fis != null){
                try {
                    fis.close();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }

    }
}
