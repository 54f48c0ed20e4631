/*
 * Stores the token map in a file whose name and directory come from OAuthConfig. Both stream
 * getters go through initObjectDirectory, which on first use creates the directory and seeds the
 * file with an empty serialized map. As a result, a read before any write yields an empty map
 * rather than a missing-file error.
 */
package com.sankuai.meituan.shangou.open.sdk.oauth.local;

import com.sankuai.meituan.shangou.open.sdk.oauth.config.OAuthConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

/**
 * token持久化到本地文件
 */
public class LocalFileToken extends AbstractLocalToken {

    /**
     * 获取输出流
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        // FileOutputStream truncates the file, so a map that initObjectDirectory has just seeded
        // is immediately replaced by the caller's write.
        return new FileOutputStream(initObjectDirectory(OAuthConfig.TOKEN_FILE_PATH, OAuthConfig.TOKEN_FILE_NAME));
    }


    /**
     * 获取输入流
     */
    @Override
    public InputStream getInputStream() throws IOException {
        // Opening for reading depends on the seeding step; without it, a first read would fail
        // with FileNotFoundException.
        return new FileInputStream(initObjectDirectory(OAuthConfig.TOKEN_FILE_PATH, OAuthConfig.TOKEN_FILE_NAME));
    }


    /**
     * 文件夹及文件初始化
     *
     * @param directoryPath 目录路径
     * @param fileName      文件名称
     * @return 初始化后的文件对象
     */
    private static File initObjectDirectory(String directoryPath, String fileName) throws IOException {

        // The directory, a separator and the file name are combined into one path, which is
        // checked on every stream request.
        Path filePath = Paths.get(directoryPath, "/", fileName);
        // 判断文件是否存在
        if (Files.exists(filePath, LinkOption.NOFOLLOW_LINKS)) {
            // Symbolic links are not followed, so a link at this path counts as present even when
            // its target is missing.
            return filePath.toFile();
        }
        // 判断目录是否存在
        Path parentDirectory = filePath.getParent();
        // createDirectories makes every missing level, e.g. a/b/c when only a exists.
        if (Files.notExists(parentDirectory, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectories(parentDirectory);
        }
        // 不存在文件时写入一个空对象
        File file = filePath.toFile();

        // This seeding runs only when the file was absent, so an existing token file is never
        // reset here.
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
            // 将Java Map对象写入到文件
            oos.writeObject(new HashMap<>());
            oos.flush();
        } catch (IOException e) {
            throw e;
        }
        // The seeding stream is already closed at this point; callers open their own stream on the
        // returned File.
        return file;
    }


}
