/*
 * Checks that UnzipUtil.unzip writes nested entries under the target folder and skips an entry
 * whose name climbs out of it.
 */
package cz.dorvezo.softphone.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnzipUtilTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void extractsNestedEntriesAndSkipsThoseLeavingTheTarget() throws Exception {
        File zip = mTemp.newFile("theme.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // "../escaped.txt" would land in the temp root, beside the target and not inside it.
            for (String name : new String[] {"top.txt", "sub/dir/nested.txt", "../escaped.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                // Each entry holds its own name, so reading a file back shows which entry it came
                // from.
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        // The target folder is not created here; unzip has to make it along with "sub/dir".
        File target = new File(mTemp.getRoot(), "theme");

        UnzipUtil.unzip(zip, target);

        assertEquals("top.txt", read(new File(target, "top.txt")));
        assertEquals("sub/dir/nested.txt", read(new File(target, "sub/dir/nested.txt")));
        // The escaping entry is looked for where it would have landed, one level above the target.
        assertFalse(new File(mTemp.getRoot(), "escaped.txt").exists());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
