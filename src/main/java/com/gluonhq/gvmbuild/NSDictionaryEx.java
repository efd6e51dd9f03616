/*
 * Extends dd-plist's NSDictionary with a constructor that loads a plist file, get-prefixed access
 * to its key and entry sets, and saving in binary form.
 */
package com.gluonhq.gvmbuild;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

/**
 * An NSDictionary that keeps its keys in the order they were put or read in.
 */
public class NSDictionaryEx extends NSDictionary {

    public NSDictionaryEx() {
    }

    public NSDictionaryEx(File file) throws Exception {
        // The parsed root is cast to NSDictionary, so a file whose root is an array or a value
        // throws ClassCastException.
        putAll((NSDictionary) PropertyListParser.parse(file));
    }

    public Set<String> getKeySet() {
        return keySet();
    }

    public Set<Map.Entry<String, NSObject>> getEntrySet() {
        return entrySet();
    }

    public void saveAsBinary(Path path) throws IOException {
        BinaryPropertyListWriter.write(this, path);
    }
}
