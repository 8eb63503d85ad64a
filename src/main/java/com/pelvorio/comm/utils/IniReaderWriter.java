/*
 * Keeps INI-style sections in memory as a map from section name to Properties. The constructor
 * loads the file if it can be read, getValue and setValue read and change entries, and save or
 * saveAs writes everything back.
 */
package com.pelvorio.comm.utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

public class IniReaderWriter {

    protected HashMap<String, Properties> sections = new HashMap<>();
    private String strFile = "";
    private transient Properties current;
    private transient String currentSecion;
    /**
     * A missing or unreadable file is ignored, which leaves no sections, but strFile is still kept
     * for save.
     */
    public IniReaderWriter(String strFile) {
        this.strFile = strFile;
        BufferedReader reader;
        try {
            reader = new BufferedReader(
                    new FileReader(strFile));
            read(reader);
            reader.close();
        } catch (IOException e) {
        }
    }

    public void save() throws IOException {
        saveAs(strFile);
    }

    /**
     * Writes each section as [name] followed by key=value lines ending in CRLF, in HashMap order;
     * comments and line order from the file that was read are not kept.
     */
    public void saveAs(String strFile) throws IOException {
        FileWriter fileWriter = new FileWriter(strFile);
        for (String sec : sections.keySet()) {
            fileWriter.write("[" + sec + "]\r\n");
            Properties sp = sections.get(sec);
            for (String k : (Set<String>) (Set) sp.keySet()) {
                String v = sp.getProperty(k);
                fileWriter.write(String.format("%s=%s\r\n", k, v));
            }
        }
        fileWriter.close();
    }
    protected void read(BufferedReader br) throws IOException {
        String line = "";
        while ((line = br.readLine()) != null) {
            parseLine(line);
        }

    }
    /**
     * "[x]" opens section x and replaces any earlier section of that name. "k=v" splits at the
     * first '=' with no trimming, so "a = b" stores key "a " and value " b". Pairs before any
     * header, and all other lines, are dropped.
     */
    protected void parseLine(String line) {
        line = line.trim();
        if (line.matches("\\[.*\\]")) {
            currentSecion = line.replaceFirst("\\[(.*)\\]", "$1");
            current = new Properties();
            sections.put(currentSecion, current);
        } else if (line.matches(".*=.*")) {
            if (current != null) {
                int i = line.indexOf('=');
                String name = line.substring(0, i);
                String value = line.substring(i + 1);
                current.setProperty(name, value);
            }
        }
    }

    public String getValue(String strSession, String strKey, String strDefault) {
        Properties sec = sections.get(strSession);
        if(sec==null) return strDefault;
        String ret = sec.getProperty(strKey);
        if(ret==null) return strDefault;
        return ret;
    }

    /**
     * Changes stay in memory until save; since Properties is a Hashtable, a null key or value
     * throws NullPointerException.
     */
    public void setValue(String strSession, String strKey, String strValue) {
        Properties sec;
        if(sections.containsKey(strSession)) sec = sections.get(strSession);
        else{
            sec= new Properties();
            sections.put(strSession, sec);
        }
        sec.put(strKey, strValue);
    }
}
