/*
 * Keeps the application's settings in a lazily created singleton, backed by files in a _moxkiriya
 * directory under the user's home. A _party.config file lists party names, each with a default
 * flag, and each party has its own subdirectory holding a key=value _moxkiriya.config. getInstance
 * reads the party file, selects the party flagged true, and loads that party's settings.
 * setSelectedParty and save reload the settings, and each reload also maps a fixed set of file
 * names to the directories that getAbsolutePath joins them with.
 */
package com.vallatec.standalone.moxkiriya;

import com.vallatec.standalone.moxkiriya.util.FileIO;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

public class SettingManager {

    /**
     * Both keys are filled from user.home at start-up and again as defaults in each party's table,
     * so they exist even when the config file omits them; a file line with the same key overrides
     * them.
     */
    public static final String SETTINGSKEY_USER_HOME = "USER_HOME";
    public static final String SETTINGSKEY_MOXKIRIYA_USER_DIR = "MOXKIRIYA_USER_DIR";
    public static final String SETINGKEY_MOXKIRIYAROOT = "moxkiriyaroot";
    public static final String SETTINGSKEY_WIKIROOT = "wikiroot";
    public static final String SETINGKEY_CLUSTER = "clustersetting";

    public static final String SETINGKEY_DBSERVER_URL = "dbserverurl";
    public static final String SETINGKEY_DBSERVER_PORT = "dbserverport";
    public static final String SETINGKEY_JDBC_DRIVER = "jdbcdriver";

    private static final String MOXKIRIYA_USER_DIR = "_moxkiriya";
    public static final String CONFIG_FILENAME = "_moxkiriya.config";
    private static final String PARTY_FILENAME = "_party.config";

    private static SettingManager singleton_ = null;

    /**
     * Party name to default flag; putParty keeps at most one flag true.
     */
    private Hashtable<String, Boolean> partyTable_ = new Hashtable<String, Boolean>();
    private Hashtable<String, String> settingsTable_ = new Hashtable<String, String>();
    /**
     * File name to the directory holding it, updated only when a wikiroot setting exists.
     */
    private Hashtable<String, String> fullpathTable_ = new Hashtable<String, String>();
    /**
     * null when the party file lists no party, and "" when parties exist but none is flagged true.
     */
    private String selectedParty_ = null;


    private SettingManager() {
    }

    /**
     * A failure during the first load sets the singleton back to null and returns null, so the
     * next call tries again from scratch.
     */
    public static SettingManager getInstance() {
        try {
            if (singleton_ == null) {
                singleton_ = new SettingManager();
                singleton_.initializeSettingsMap();
            }
        } catch (Exception e) {
            singleton_ = null;
            e.printStackTrace();
        }
        return singleton_;
    }

    /**
     * The two home entries go into the initially empty table first. If a party is selected,
     * loadSettingFiles then replaces the whole table with one read from that party's config.
     */
    private void initializeSettingsMap() throws Exception {
        final String userHome = System.getProperty("user.home");
        final File moxkiriyaUserDir = new File(userHome + "/" + MOXKIRIYA_USER_DIR);
        put(SETTINGSKEY_USER_HOME, userHome);
        put(SETTINGSKEY_MOXKIRIYA_USER_DIR, moxkiriyaUserDir.getAbsolutePath());
        if (!moxkiriyaUserDir.exists()) {
            moxkiriyaUserDir.mkdirs();
        }
        loadPartyFile(moxkiriyaUserDir.getAbsolutePath());
        if (selectedParty_ != null && !selectedParty_.isEmpty()) {
            loadSettingFiles(moxkiriyaUserDir.getAbsolutePath());
        }
    }

    private void loadPartyFile(String path) throws Exception {
        final File partyFile = new File(path + "/" + PARTY_FILENAME);
        if (!partyFile.exists()) {
            partyFile.createNewFile();
        }
        final BufferedReader buffreader = FileIO.bufferedReader(partyFile);
        String line = null;
        while ((line = buffreader.readLine()) != null) {
            // The limit of 2 keeps any later '=' in the value: 'a=b=c' gives key a and value b=c.
            final String[] list = line.split("=", 2);
            // A line without '=', such as a blank one, names no party.
            if (list.length < 2) {
                continue;
            }
            final String key = list[0].trim();
            final String value = list[1].trim();
            // Boolean.valueOf gives true only for "true" in any letter case. Because a true entry
            // clears the others, the last true line read stays the default.
            putParty(key, Boolean.valueOf(value));
        }
        buffreader.close();
        final Hashtable<String, Boolean> partyTable = getPartyTable();
        if (!partyTable.isEmpty()) {
            // The loop stops at the first true flag; putParty allows at most one.
            selectedParty_ = "";
            final Set<String> keySet = partyTable.keySet();
            for (String key : keySet) {
                final boolean value = partyTable.get(key);
                if (value) {
                    selectedParty_ = key;
                    break;
                }
            }
        }
    }

    /**
     * path is the user directory. With no party selected the current table is kept. Example: for
     * party work with clustersetting=true, getAbsolutePath("Repository") returns the user
     * directory followed by /work/Repository.
     */
    public void loadSettingFiles(String path) throws Exception {
        // loading user setting
        String selectedParty = getSelectedParty();
        if (selectedParty != null && !selectedParty.isEmpty()) {
            settingsTable_ = loadConfigSettings(path, selectedParty);
        }


        // full path setting
        final String wikiroot = get(SETTINGSKEY_WIKIROOT);
        if (wikiroot != null) {
            final String moxkiriya_userDir = get(SETTINGSKEY_MOXKIRIYA_USER_DIR);
            fullpathTable_.put("templateHtmlHead.txt", moxkiriya_userDir + "/" + selectedParty);
            fullpathTable_.put("user.css", moxkiriya_userDir + "/" + selectedParty);
            fullpathTable_.put("fixedstylesheet.css", wikiroot);
            fullpathTable_.put("defaultstylesheet.css", wikiroot);
            fullpathTable_.put("repository_cluster_derby.xml", moxkiriya_userDir + "/" + selectedParty);
            fullpathTable_.put("repository_local.xml", moxkiriya_userDir + "/" + selectedParty);
            // Boolean.valueOf(null) is false, so a missing clustersetting puts the repository
            // under the wikiroot.
            if (Boolean.valueOf(get(SETINGKEY_CLUSTER))) {
                fullpathTable_.put("Repository", moxkiriya_userDir + "/" + selectedParty);
            } else {
                fullpathTable_.put("Repository", wikiroot);
            }
        }
    }

    /**
     * Creates the party directory and an empty config file when they are missing, then returns a
     * new table without touching any field. Lines without '=' or with a blank key are skipped, and
     * a later line with the same key wins.
     */
    public Hashtable<String, String> loadConfigSettings(String path, String partyName) throws Exception {
        Hashtable<String, String> settingsTable = new Hashtable<String, String>();
        final File partyDir = new File(path + "/" + partyName);
        if (!partyDir.exists() && !partyDir.isDirectory()) {
            partyDir.mkdirs();
        }

        final File inifile = new File(partyDir.getAbsolutePath() + "/" + CONFIG_FILENAME);
        if (!inifile.exists()) {
            inifile.createNewFile();
        }

        final BufferedReader buffreader = FileIO.bufferedReader(inifile);
        // default setting
        final String userHome = System.getProperty("user.home");
        final File moxkiriyaUserDir = new File(userHome + "/" + MOXKIRIYA_USER_DIR);
        settingsTable.put(SETTINGSKEY_USER_HOME, userHome);
        settingsTable.put(SETTINGSKEY_MOXKIRIYA_USER_DIR, moxkiriyaUserDir.getAbsolutePath());

        String line = null;
        while ((line = buffreader.readLine()) != null) {
            final String[] list = line.split("=", 2);
            if (list.length >= 2) {
                final String key = list[0].trim();
                if (key.length() > 0) {
                    settingsTable.put(key, list[1].trim());
                }
            }
        }
        buffreader.close();

        return settingsTable;
    }

    public Hashtable<String, Boolean> getPartyTable() {
        return partyTable_;
    }

    public String getSelectedParty() {
        return selectedParty_;
    }

    /**
     * Reloads the table from the named party's file, so values put since the last save are
     * dropped; the default flags in partyTable_ are not changed.
     */
    public void setSelectedParty(String partyName) throws Exception {
        selectedParty_ = partyName;
        final File moxkiriyaUserDir = new File(get(SETTINGSKEY_MOXKIRIYA_USER_DIR));
        loadSettingFiles(moxkiriyaUserDir.getAbsolutePath());
    }

    /**
     * Returns a new list of party names in the table's iteration order.
     */
    public ArrayList<String> getPartyList() {
        ArrayList<String> PartyList = new ArrayList<String>();
        final Set<String> keySet = partyTable_.keySet();
        for (String key : keySet) {
            PartyList.add(key);
        }
        return PartyList;
    }

    /**
     * An empty name is ignored. Example: with a=true, putParty("b", true) first sets a to false
     * and then stores b as true.
     */
    public void putParty(String partyName, boolean isDefault) {
        if (!partyName.isEmpty()) {
            if (isDefault) {
                final Set<String> keySet = partyTable_.keySet();
                for (String key : keySet) {
                    partyTable_.put(key, false);
                }
            }
            partyTable_.put(partyName, isDefault);
        }
    }

    public void put(String key, String val) {
        settingsTable_.put(key, val);
    }

    public String get(String key) {
        return settingsTable_.get(key);
    }

    /**
     * Writes the party file, then the current party's settings, then reloads them so the table and
     * the paths match what was written.
     */
    public void save() throws Exception {
        final String path = get(SETTINGSKEY_MOXKIRIYA_USER_DIR);
        final File moxkiriyaHomeDir = new File(path);
        if (!moxkiriyaHomeDir.exists() || !moxkiriyaHomeDir.isDirectory()) {
            moxkiriyaHomeDir.mkdirs();
        }

        savePartyConfig(path);
        saveSettingConfig(path);
        loadSettingFiles(path);
    }

    /**
     * Joins the recorded directory and the name; a name absent from the table yields a path
     * beginning with null/.
     */
    public String getAbsolutePath(String filename) {
        String path = fullpathTable_.get(filename);
        return path + "/" + filename;
    }

    /**
     * Rewrites the whole file with one name=true or name=false line per party.
     */
    public void savePartyConfig(String path) throws Exception {
        final StringBuffer stringBuf = new StringBuffer("");
        final Enumeration<String> keys = partyTable_.keys();
        while ( keys.hasMoreElements() ) {
            final String key = keys.nextElement();
            boolean value = partyTable_.get(key);
            stringBuf.append(key + "=" + value + "\n");
        }
        final File inifile = new File(path + "/" + PARTY_FILENAME);
        final BufferedWriter writer = FileIO.bufferedWriter(inifile);
        writer.write(stringBuf.toString());
        writer.close();
    }

    public void saveSettingConfig(String path) throws Exception {
        saveSettingConfig(path, selectedParty_, settingsTable_);
    }

    /**
     * Overwrites the file with every entry as key=value, the home entries included. A value that
     * contains '=' reads back whole because loading splits at the first '=' only.
     */
    public void saveSettingConfig(String path, String partyName, Hashtable<String, String> settingTable) throws Exception {
        final StringBuffer stringBuf = new StringBuffer("");
        final Enumeration<String> keys = settingTable.keys();
        while ( keys.hasMoreElements() ) {
            final String key = keys.nextElement();
            String value = settingTable.get(key);

            stringBuf.append(key + "=" + value + "\n");
        }

        final File partyDir = new File(path + "/" + partyName);
        if (!partyDir.exists()) {
            partyDir.mkdirs();
        }

        final File inifile = new File(partyDir.getAbsolutePath() + "/" + CONFIG_FILENAME);
        final BufferedWriter writer = FileIO.bufferedWriter(inifile);
        writer.write(stringBuf.toString());
        writer.close();
    }

}
