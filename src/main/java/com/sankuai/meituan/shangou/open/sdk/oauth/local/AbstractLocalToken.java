/*
 * Serializes a whole HashMap of tokens to streams that subclasses supply, and reads it back. Each
 * call opens a fresh stream, so every write emits one complete map and every read expects exactly
 * one.
 */
package com.sankuai.meituan.shangou.open.sdk.oauth.local;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * 本地token文件持久化抽象类
 */
public abstract class AbstractLocalToken {

    /**
     * 获取输出流
     */
    public abstract OutputStream getOutputStream() throws Exception;

    /**
     * 获取输入流
     */
    public abstract InputStream getInputStream() throws Exception;


    /**
     * 写入到输出流
     */
    public void writeObjectToOutputStream(HashMap hashMap) throws Exception {
        // 序列化到输出流
        try (ObjectOutputStream oos = new ObjectOutputStream(getOutputStream())) {
            // Flushing before the try block closes the ObjectOutputStream pushes the serialized
            // bytes through; closing it also closes the subclass stream.
            oos.writeObject(hashMap);
            oos.flush();
        } catch (IOException e) {
            throw e;
        }
    }


    /**
     * 从输入流中读取
     */
    public HashMap readObjectFromInputStream() throws Exception {
        // The raw cast means a stored object that is not a HashMap fails with ClassCastException,
        // and an empty stream makes the ObjectInputStream constructor throw before anything is
        // read.
        try (ObjectInputStream objectInputStream = new ObjectInputStream(getInputStream())) {
            // 从输入流中反序列化对象
            return (HashMap) objectInputStream.readObject();
        } catch (Exception e) {
            throw e;
        }
    }


}
