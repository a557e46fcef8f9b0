/*
 * Toggles the first ten bytes of a file in place by XOR with a fixed one-byte key. Because XOR
 * undoes itself, calling it twice on the same file restores the original bytes. The work is done
 * in a static method, and the lazily created singleton holds no state.
 */
package com.ralritia.books.download.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class EncryUtil {
    private static EncryUtil mInstance = null;

    private EncryUtil() {

    }

    /*单例*/
    public static EncryUtil getSinglecase() {
        // The first call builds the instance, and every later call returns that same one.
        if (mInstance == null) {
            mInstance = new EncryUtil();
        }
        return mInstance;
    }

    /*单例*/
    public static EncryUtil getInstance() {
        // Alias for getSinglecase that returns the same instance.
        return  getSinglecase();
    }

    /*对文件加解密*/
    @SuppressWarnings("resource")
    public static File encryAndDecry(String file2) {
        RandomAccessFile file = null;
        MappedByteBuffer inputBuffer = null;
        FileChannel fc = null;
        File tempFile=null;
        // The same key both encrypts and decrypts: 0x41 ^ 0x12 = 0x53, and 0x53 ^ 0x12 = 0x41.
        final byte XOR =0x12;//加解密钥匙
        // content file exists
        try {
            tempFile=new File(file2);
            if (tempFile.exists()&&tempFile.isFile()) {
                file = new RandomAccessFile(file2, "rw");
            }else {
                // A path that is missing or names a directory is returned with no bytes changed.
                return tempFile;
            }
            // The channel is mapped read-write over bytes 0 to 9, so edits to the buffer go
            // straight to the file.
            fc = file.getChannel();
            //构建内存映射,映射文件的前10个字节
            inputBuffer = fc.map(FileChannel.MapMode.READ_WRITE, 0,10);
            // 加密：与加密钥匙进行异或操作
            for (int i = 0; i < 10; i++) {
                // Absolute get and put by index leave the buffer position unchanged, so the loop
                // needs no rewinding.
                byte b = inputBuffer.get(i);
                b ^= XOR;
                inputBuffer.put(i, b);
            }
            // force writes the changed bytes out to the storage device before the method returns.
            inputBuffer.force();
            inputBuffer.clear();
        } catch (FileNotFoundException e) {
            // Errors are only printed. The caller still gets the File and cannot tell whether the
            // bytes were toggled.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tempFile;
    }
}
