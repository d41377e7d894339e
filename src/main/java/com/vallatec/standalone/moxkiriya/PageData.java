/*
 * Holds one wiki page: its namespace, title, content, a category list, a check flag and an
 * optional attached file, with several of these exposed as JavaFX properties. The fields are
 * filled either from a JCR node's moxki: properties or through the setters. setContent rebuilds
 * the category list by scanning the text for [[Category:...]] links outside <code> and <pre>
 * elements, while setNode and addCategory append to the list. getIntroduction cuts a short preview
 * from the top of the content. The inner FileData collects a stream, a MIME type, a modification
 * time and an encoding, from either a local file or a node's jcr:content child.
 */
package com.vallatec.standalone.moxkiriya;

import com.vallatec.standalone.moxkiriya.util.FileIO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

public class PageData {
    /**
     * Stays null for a page made by the no-argument constructor, and uuidProperty reads from it.
     */
    private Node node_ = null;
    private SimpleStringProperty namespace_ = new SimpleStringProperty("");
    private SimpleStringProperty title_ = new SimpleStringProperty("");
    private SimpleStringProperty content_ = new SimpleStringProperty("");
    private SimpleBooleanProperty check_ = new SimpleBooleanProperty(false);
    private ArrayList<String> categories_ = new ArrayList<String>();
    private FileData fileData_ = null;


    public PageData() {
    }
    public PageData(Node node) throws Exception {
        setNode(node);
    }

    public Node getNode() {
        return node_;
    }
    /**
     * node_ is assigned before any property is read. A missing property or child raises
     * PathNotFoundException, which ends the method quietly. Fields read before the missing one
     * then hold the node's values, and later fields keep what they had.
     */
    public void setNode(Node node) throws Exception {
        try {
            node_ = node;
            namespace_.setValue(node.getProperty("moxki:namespace").getString());
            title_.setValue(node.getProperty("moxki:title").getString());
            content_.setValue(node.getProperty("moxki:content").getString());
            // Categories are appended to the current list. Loading a node into a page that already
            // has categories, or loading it twice, keeps the older entries alongside the new ones.
            for (Value category : node.getProperty("moxki:category").getValues()) {
                addCategory(category.getString());
            }
            // JCR's getNode throws PathNotFoundException when the child is absent, so a page
            // without moxki:file leaves fileData_ as it was, through the catch below.
            Node fileNode = node.getNode("moxki:file");
            if (fileNode != null) {
                fileData_ = new FileData(fileNode);
            }
        } catch (PathNotFoundException e) {
        }
    }
    /**
     * Builds a new, unbound property on each call from the node's jcr:uuid; on a repository error
     * its value stays null.
     */
    public StringProperty uuidProperty() {
        SimpleStringProperty property = new SimpleStringProperty();
        try {
            property.setValue(node_.getProperty(Property.JCR_UUID).getString());
        } catch (RepositoryException e) {
            e.printStackTrace();
        }
        return property;
    }

    public BooleanProperty checkProperty() {
        return check_;
    }

    public String getNamespace() {
        return namespace_.getValue(); }
    public void setNamespace(String namespace) {
        namespace_.setValue(namespace);
    }

    public String getTitle() {
        return title_.getValue();
    }
    public void setTitle(String title) {
        title_.setValue(title);
    }
    public StringProperty titleProperty() {
        return title_;
    }

    public String getContent() {
        return content_.getValue();
    }
    public void setContent(String content) {
        content_.setValue(content);
        // The category list is replaced by what the new text contains, so entries added earlier by
        // setNode or addCategory are dropped.
        categories_ = extractCategoriesFromContent(content);
    }

    /**
     * Appends lines until it meets a heading line, has taken three lines, or reaches 255
     * characters, with each kept newline counting as one character. Example: three 100-character
     * lines give a count of 101 after the first and 202 after the second. The third would bring it
     * to 302, so only its first 53 characters are added, with no newline.
     */
    public String getIntroduction() throws Exception {
        BufferedReader buffreader = FileIO.bufferedReader(new StringReader(content_.getValue()));
        StringBuffer buf = new StringBuffer("");
        String line;
        int lineCount = 0;
        int charCount = 0;
        // Matches a whole line made of two to six '=' signs, text without '=', then two to six '='
        // signs, such as ==Usage==; the two runs need not match in length.
        Pattern hnPattern = Pattern.compile("^={2,6}[^=]+={2,6}$");
        while ((line = buffreader.readLine()) != null) {
            if (hnPattern.matcher(line).matches()) {
                break;
            }
            if ((charCount + line.length()) > 255) {
                buf.append(line.substring(0, 255 - charCount));
                charCount = 255;
                break;
            } else {
                buf.append(line + "\n");
                charCount += line.length() + 1;
            }
            if (++lineCount >= 3) {
                break;
            }
        }
        String intro = buf.toString();
        // The escaping runs after the cut, so the added entity characters never count toward the
        // 255-character limit.
        return intro.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }
    /**
     * A failure while reading yields an empty introduction; the property is built fresh and is not
     * bound to the content.
     */
    public StringProperty introductionProperty() {
        String introduction = "";
        try {
            introduction = getIntroduction();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new SimpleStringProperty(introduction);
    }

    public ArrayList<String> getCategories() { return categories_; }
    public void addCategory(String category) { categories_.add(category); }

    public FileData getFileData() {
        return fileData_;
    }
    public void setFileData(File file) throws Exception {
        fileData_ = new FileData(file);
    }

    /**
     * Walks the text once. At '<' it skips a whole <code> or <pre> element, nested ones included,
     * so links inside are ignored. At [[Category: it takes everything up to the next ]] as one
     * name. Example: 'x [[Category:Foo]] <pre>[[Category:Bar]]</pre>' yields only Foo. Names are
     * not trimmed, and duplicates are kept.
     */
    private ArrayList<String> extractCategoriesFromContent(String content) {
        ArrayList<String> categories = new ArrayList<String>();
        char[] charArrayContent = content.toCharArray();

        int count = 0;
        while (count < charArrayContent.length) {
            if (charArrayContent[count] == '<') {
                final String sub = content.substring(count);
                if (sub.startsWith("<code>")) {
                    final String startElem = "<code>";
                    final String endElem = "</code>";
                    // The returned offset counts from this '<', so count moves to just past the
                    // matching end tag. An element that is never closed moves count to the last
                    // character of the text.
                    count += extractCategoriesSkipElem(sub, startElem, endElem);
                } else if (sub.startsWith("<pre>")) {
                    final String startElem = "<pre>";
                    final String endElem = "</pre>";
                    count += extractCategoriesSkipElem(sub, startElem, endElem);
                } else {
                    ++count;
                }
            } else if (charArrayContent[count] == '[') {
                if (content.startsWith("[[Category:", count)) {
                    count += "[[Category:".length();
                    final int startCount = count;
                    boolean isClosed = false;
                    // count is raised before the test, so the search for ']]' starts one character
                    // past the prefix, and that first character always belongs to the name.
                    while (count < charArrayContent.length - 1) {
                        ++count;
                        if (charArrayContent[count] == ']' && content.startsWith("]]", count)) {
                            isClosed = true;
                            break;
                        }
                    }
                    if (isClosed) {
                        final int endCount = count;
                        // For '[[Category:Foo]]', startCount points at F and endCount at the first
                        // ']', giving Foo; count then moves past both brackets.
                        final String category= content.substring(startCount, endCount);
                        categories.add(category);
                        count += "]]".length();
                    } else {
                        // an unterminated category link ends the scan
                        count = charArrayContent.length;
                    }
                } else {
                    ++count;
                }
            } else {
                ++count;
            }
        }
        return categories;
    }
    /**
     * content begins with startElem at index 0. Returns the offset just past the matching endElem,
     * recursing when another startElem opens first. Example: for '<pre>x</pre>' the scan finds '<'
     * at index 6, sees </pre> there, and returns 6 + 6 = 12, the string's length.
     */
    private int extractCategoriesSkipElem(String content, String startElem, String endElem) {
        char[] charArrayContent = content.toCharArray();
        int count = 0;
        // Starting at index 1 keeps the opening tag's own '<' from being read as a nested start
        // tag; with no end tag the loop stops at the last index.
        while (count < content.length() - 1) {
            ++count;
            if (charArrayContent[count] == '<') {
                String sub = content.substring(count);
                if (sub.startsWith(endElem)) {
                    count += endElem.length();
                    break;
                } else if (sub.startsWith(startElem)) {
                    // Less one, because the loop increments before it tests: the scan goes on
                    // at the character just past the nested end tag.
                    count += extractCategoriesSkipElem(sub, startElem, endElem) - 1;
                }
            }
        }
        return count;
    }

    /**
     * Both constructors read everything at once and open the stream; nothing in this class closes
     * it.
     */
    public class FileData {
        /**
         * Stays null when the data comes from a local file.
         */
        private Node node_ = null;
        private String mimeType_;
        private InputStream inputStream_;
        private Calendar lastModified_;
        /**
         * Set only for text/ types and null otherwise.
         */
        private String encoding_;

        public FileData(File file) throws Exception {
            setInputStream(file);
        }
        public FileData(Node node) throws Exception {
            setNode(node);
        }

        public Node getNode() {
            return node_;
        }
        public void setNode(Node node) throws Exception {
            node_ = node;
            setInputStream(node);
        }

        public InputStream getInputStream() {
            return inputStream_;
        }
        public void setInputStream(File file) throws Exception {
            inputStream_ = new FileInputStream(file);
            // The type is guessed from the file name's extension alone, not from the file's bytes.
            mimeType_ = URLConnection.guessContentTypeFromName(file.getAbsolutePath());
            // An extension with no known content type is stored as plain binary data.
            if (mimeType_ == null) {
                mimeType_ = "application/octet-stream";
            }
            lastModified_ = Calendar.getInstance();
            lastModified_.setTimeInMillis(file.lastModified());
            if (mimeType_.startsWith("text/")) {
                // Local text files are taken as UTF-8 without their bytes being checked.
                encoding_ = "UTF-8";
            }
        }
        public void setInputStream(Node node) throws Exception {
            // Reads the data, MIME type and date from the jcr:content child, and jcr:encoding only
            // for text/ types. Any missing item throws out to the caller, and fields set before it
            // keep their new values.
            Node nodeResource = node.getNode(Node.JCR_CONTENT);
            inputStream_  = nodeResource.getProperty(Property.JCR_DATA).getBinary().getStream();
            mimeType_ = nodeResource.getProperty(Property.JCR_MIMETYPE).getString();
            lastModified_ = nodeResource.getProperty(Property.JCR_LAST_MODIFIED).getDate();
            if (mimeType_.startsWith("text/")) {
                encoding_ = nodeResource.getProperty(Property.JCR_ENCODING).getString();
            }
        }

        public String getMimeType() {
            return mimeType_;
        }
        public Calendar getLastModified() {
            return lastModified_;
        }
   }
}
