/*
 * Turns a [[page]] or [[page|text]] token into HTML: an anchor to a wiki page, an inline base64
 * image, or the base name of an attached file. The methods share instance state and must run in
 * order for each token. deleteWikiToken splits the token and stores the page name in pagename_.
 * startElementProcess derives linkpath_ and linkMode from that name and writes the opening tag.
 * textNodeProcess writes the inner content through the processor chosen by linkMode, and
 * endElementProcess closes the tag and resets linkMode. devideLine cuts a line around its first
 * complete link so that token can be handled on its own.
 */
package com.vallatec.standalone.moxkiriya.parser.inlineparser;

import com.vallatec.standalone.moxkiriya.PageData;
import com.vallatec.standalone.moxkiriya.WikiEngine;
import com.vallatec.standalone.moxkiriya.util.FileTypeDeterminator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.Property;

import org.apache.jackrabbit.util.Base64;

/**
 * 内部リンクのパーサ
 *
 */
public class WikiInternalLinkInlineParser extends WikiInlineParserBase {

	/**
	 * リンクモード
	 */
    private enum LinkMode {
        /**
         * Chosen for each token by buildLinkpathFromPagename. NONE is the state left by
         * endElementProcess, and in it the text processor writes nothing.
         */
        NONE, INNERLINK, IMAGERENDER, ATTACHEDFILELINK
    }

    /**
     * 内部要素の処理クラスのインターフェース
     */
    private interface TextNodeProcessor {
        /**
         * Writes the inner content of one link into buf; textNodeProcessorMap holds one
         * implementation per LinkMode.
         */
        void textNodeProcess(StringBuffer buf, String textNode);
    }
    
    // Wiki文法ALT表記
    public static final String WIKI_TOKEN_START = "[[";
    public static final String WIKI_TOKEN_END = "]]";
    
    // Wiki文法判定用開始終了パターン
    public static final String PATTERN_START = Pattern.quote(WIKI_TOKEN_START) + "[^" + Pattern.quote("[") + "]";
    /**
     * The start pattern needs a character other than [ right after [[, and the end pattern needs a
     * character other than ] right before ]]; for example [[A]] matches both.
     */
    public static final String PATTERN_END = "[^]]" + Pattern.quote(WIKI_TOKEN_END);
	
	// パース結果のHTML要素
	private static final String START_TAG = "<a href=";
	/**
	 * Left open so startElementProcess can add the quoted href and optional attributes before
	 * writing >.
	 */
	private static final String END_TAG = "</a>\n";
	
	// データ属性
	public static final String ATTRIBUTE_JCR_UUID = "data-jcr_uuid";
	
	// img要素
	private static final String IMAGE_START_TAG = "<img src=";
	private static final String IMAGE_END_TAG = "</img>";

	// ページ名のプレフィクス
	private static final String PAGENAME_PREFIX_FILE = "File:";
	/**
	 * A name with a leading colon does not start with the plain File: or Category: prefix, so it
	 * is handled as an ordinary internal link with that colon removed.
	 */
	private static final String PAGENAME_PREFIX_COLONFILE = ":File:";
	private static final String PAGENAME_PREFIX_CATEGORY = "Category:";
	private static final String PAGENAME_PREFIX_COLONCATEGORY = ":Category:";
	
	// 表示名をページ名に読み替える指定
	private static final String PAGENAME_HASH_TITLE = "#title";
	
	// スタイルクラス
	private static final String STYLE_CLASS_NOEXIST = "class=\"noexist\"";
	
	/**
	 * 解析中のページ名
	 */
	private String pagename_;
	
	/**
	 * 内部リンクのときに使用するリンクパス
	 */
	private String linkpath_;
	
	/**
	 * リンクモード
	 */
	private LinkMode linkMode;
	
	/**
	 * リンクモードごとの内部要素の処理
	 */
    private final LinkedHashMap<LinkMode, TextNodeProcessor> textNodeProcessorMap = new LinkedHashMap<LinkMode, TextNodeProcessor>() {
		private static final long serialVersionUID = 1L;

		{
            // textNodeProcess looks up the processor for the current mode here. The entries read
            // linkpath_ and wikiEngine_ when called, so they see the values set by the latest
            // startElementProcess.
            put(LinkMode.NONE, new TextNodeProcessor() {
                public void textNodeProcess(StringBuffer buf, String textNode) {
                }
            });
            put(LinkMode.INNERLINK, new TextNodeProcessor() {
            	public void textNodeProcess(StringBuffer buf, String textNode) {
            		// Category pages get an empty linkpath_, so [[Category:X]] writes neither a
            		// tag nor text. [[:Category:X]] takes the internal-link branch instead and
            		// shows Category:X.
            		if ( !linkpath_.isEmpty()) {
            			// ファイル・カテゴリの:が先頭に存在する場合は削除して表示する
            			if (textNode.startsWith(PAGENAME_PREFIX_COLONFILE)
            					|| textNode.startsWith(PAGENAME_PREFIX_COLONCATEGORY)) {
            				// Only the first colon is removed; for example :File:a.png is shown as
            				// File:a.png.
            				textNode = textNode.replaceFirst(Pattern.quote(":"), "");
            			}
            			buf.append(textNode);
            		}
                }
            });
            put(LinkMode.IMAGERENDER, new TextNodeProcessor() {
            	public void textNodeProcess(StringBuffer buf, String textNode) {
            		
            		try {
                        String mediaType = null;
            			StringBuffer databuf = new StringBuffer("");
                        PageData pageData;
            			
            			// クエリー結果からデータを取得する
            			PageData.FileData fileData = null;
            			// When the title query returns anything, the file data of its first entry
            			// is used.
            			HashMap<String, PageData> pageDataMap = wikiEngine_.queryPageTitle(linkpath_);
            			pageData = null;
            	        if ( !pageDataMap.isEmpty()) {
                	        pageData = pageDataMap.values().iterator().next();
                	        fileData = pageData.getFileData();
            	        }
            	        
            	        
            			// クエリー結果から取得できない場合、
            			// 現在表示されているページが保持しているデータを取得する
            	        if (fileData == null) {
            				// Falls back to the page being shown: its first entry is used when it
            				// is in the File namespace and File: plus its title equals linkpath_.
            				HashMap<String, PageData> nowPageDataMap = wikiEngine_.getPageDataMap();
            				PageData nowPageData = nowPageDataMap.values().iterator().next();
            				if (nowPageData.getNamespace().equals("File")) {
            					String title = nowPageData.getTitle();
            					if (linkpath_.equals(PAGENAME_PREFIX_FILE + title)) {
            						fileData = nowPageData.getFileData();
            					}
            				}
            	        }
            	        
            	        if (fileData != null) {
                            mediaType = fileData.getMimeType();
                            InputStream inputStream = fileData.getInputStream();
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            // Only image/ media types are encoded. For any other type databuf
                            // stays empty and the img element is written without src.
                            if(mediaType.startsWith("image/")){
                                Base64.encode(inputStream, outputStream);
                                databuf.append(outputStream.toString());
                            }
                            inputStream.close();

                            buf.append(IMAGE_START_TAG);
            			
                            // For example, image/png gives src="data:image/png;base64,<encoded
                            // bytes>".
                            if (databuf.length() > 0) {
        	        		    buf.append("\"data:");
        	        		    buf.append(mediaType + ";" + "base64" + ",");
        	        		    buf.append(databuf);
        	        		    buf.append("\"");
                            }

	        			    // The caption is escaped for both alt and title, so a quote or < in it
	        			    // cannot end the attribute.
	        			    buf.append(" alt=\"");
	        			    buf.append(escapeAttribute(textNode));
	        			    buf.append("\"");

	        			    buf.append(" title=\"");
	        			    buf.append(escapeAttribute(textNode));
	        			    buf.append("\" >");
	        			    buf.append(IMAGE_END_TAG);
            	        } else {
            	        	// データが無い場合は文字列のみ表示する
            	        	buf.append(textNode);
            	        }
            		} catch (Exception e) {
            			// Any exception falls back to the plain caption, so the token still
            			// produces text.
            			e.printStackTrace();
            			// 失敗した場合も文字列のみ表示する
            			buf.append(textNode);
                    }
                }
            });
            put(LinkMode.ATTACHEDFILELINK, new TextNodeProcessor() {
            	public void textNodeProcess(StringBuffer buf, String textNode) {
            		// Shows the text after the last backslash. With no backslash, lastIndexOf
            		// gives -1 and the whole path is kept, so File:a\b.txt shows b.txt while
            		// File:doc.txt shows File:doc.txt.
            		String basename = linkpath_.substring(linkpath_.lastIndexOf("\\") + "\\".length());
            		buf.append(basename);
                }
            });
        }
    };


	/**
	 * コンストラクタ
	 * 
	 * @param wikiEngine Wikiエンジン
	 */
	public WikiInternalLinkInlineParser(WikiEngine wikiEngine) {
		super(wikiEngine);
	}
	

	/**
	 * 文字列が内部リンクタグで始まり終わっているかチェックする
	 * 
	 * @param line 対象文字列
	 * @return 文字列が内部リンクタグで始まっているか否か
	 */
	public static boolean matches(String line) {

		// Both tokens must appear, and the end is searched only from the start token on. For
		// example, "see [[Main]]" finds [[M at 4 and then n]], giving true, while "]] [[x" gives
		// false.
		boolean isMatch = false;

		// 開始パターンのチェック
		Pattern startPattern = Pattern.compile(PATTERN_START);
		Matcher startMatcher;
		startMatcher = startPattern.matcher(line);

		// 開始パターンが存在する場合
		if (startMatcher.find()) {

			// 開始パターンが存在する位置移行の文字列を取り出す
			int startIndex = startMatcher.start();
			String subline = line.substring(startIndex);

			// 終了パターンのチェック
			Pattern endPattern = Pattern.compile(PATTERN_END);
			Matcher endMatcher = endPattern.matcher(subline);
			if (endMatcher.find()) {
				isMatch = true;
			}
		}
		return isMatch;
	}

	
	/**
	 * Splits the line into three parts: the text before the first complete link, the link with its
	 * brackets, and the rest. For "a [x] [[P|Q]] b", the lone [ at 2 is skipped, startIndex
	 * becomes 6 and endIndex 11. The result is "a &#91;x&#93; ", "[[P|Q]]" and " b".
	 */
	@Override
	public String[] devideLine(String line) {
		
		// 1文字ずつに分ける
		char[] charArrayLine = line.toCharArray();

		// フラグ
		int startIndex = -1;
		int endIndex = -1;
		boolean withinElem = false;
		
		// Characters between < and > are skipped, so brackets inside an HTML tag are not read as
		// tokens.
		for (int count = 0; count < charArrayLine.length; count++) {

			// 要素内ブロックを処理し、要素内部の処理を無視する
			if (charArrayLine[count] == '>') {
				withinElem = false;
			} else if (charArrayLine[count] == '<') {
				withinElem = true;
			}
			if ( !withinElem) {
				
				// 要素内部以外を処理する
				if (charArrayLine[count] == '[') {
					
					String startString = line.substring(count);
					// Each later [[ moves startIndex, so in [[[a]] the link is taken from index 1,
					// the last [[ before the closing ]].
					if (startString.startsWith(WIKI_TOKEN_START)) {
						
						// 開始パターンをindexとする
						startIndex = count;
					}
				} else if (charArrayLine[count] == ']') {
					
					// A ]] before any [[ is ignored. The loop stops at the first ]] after a start.
					if (startIndex != -1) {
						
						String endString = line.substring(count);
						if (endString.startsWith(WIKI_TOKEN_END)) {
							
							// 終了パターンをindexとする
							endIndex = count;
							
							// 最初の終了パターンで解析を終える
							break;

						}
					}
				}
			}
		}
		
		// 文字列を取り出す
		String split0 = line.substring(0, startIndex);
		// endIndex points at the first ] of ]], so two is added to keep the closing token in the
		// link part.
		String split1 = line.substring(startIndex, endIndex + WIKI_TOKEN_END.length());
		// Brackets in the leading text become &#91; and &#93; so it cannot be read as a link
		// again. The trailing text keeps its brackets.
		String split2 = line.substring(endIndex + WIKI_TOKEN_END.length());

		// 文字列を配列に収める
		String[] devideLine = {
				split0.replaceAll(Pattern.quote("["), "&#91;").replaceAll(Pattern.quote("]"), "&#93;"),
				split1,
				split2
		};
		
		return devideLine;
		
	}
	
	
	/**
	 * Strips [[ and the last ]], stores the page name in pagename_ for startElementProcess and
	 * returns the display text. Only the first | splits, so [[A|b|c]] shows b|c.
	 */
	@Override
	public String deleteWikiToken(String line) {
		
		// 最初のWIKI表記を削除
		String deleteTop = line.replaceFirst(Pattern.quote(WIKI_TOKEN_START), "");
		
		// 右から1つ目の"]]"文字列以降を削除
		String deleteToken = deleteTop.substring(0, deleteTop.lastIndexOf(WIKI_TOKEN_END));
		
		// 表示ページ名
		String textNode = deleteToken;
		
		if (deleteToken.contains("|")) {
		
			// パイプの位置を取得
			int pipeIndex = deleteToken.indexOf("|");
			
			// パイプより前をページ名とする
			pagename_ = deleteToken.substring(0, pipeIndex);
			
			// パイプ以降を表示文字列とする
			textNode = deleteToken.substring(pipeIndex + "|".length());
			
			// #titleの場合はページ名に読み替える
			if (textNode.equals(PAGENAME_HASH_TITLE)) {
				// #title shows the part after the last colon: [[Help:Edit|#title]] gives pagename_
				// Help:Edit and text Edit. With no colon, lastIndexOf is -1 and the whole name is
				// shown.
				int colonIndex = pagename_.lastIndexOf(":");
				textNode = pagename_.substring(colonIndex + ":".length());
			}
			
		} else {
		
			// パイプが無い場合はそのままページ名とする
			pagename_ = deleteToken;

		}

		return textNode;
		
	}

	
	/**
	 * Also sets linkMode through buildLinkpathFromPagename, so it must run after deleteWikiToken
	 * and before textNodeProcess for the same token.
	 */
	@Override
	public void startElementProcess(StringBuffer buf) {

		try {
			// Pagenameからリンクパスを作成する
			linkpath_ = buildLinkpathFromPagename(pagename_);
			
			// An empty link path, as for a Category: page, writes no anchor; endElementProcess
			// checks the same condition so the tags stay paired.
			if ( !linkpath_.isEmpty()) {
				
				// 開始タグ
				buf.append(START_TAG);
				
				// リンクパス
				buf.append("\"");
				buf.append(escapeAttribute(linkpath_) + "\" ");
				
				// 存在確認
				HashMap<String, PageData> pageDataMap = wikiEngine_.queryPageTitle(linkpath_);
				// ページが存在しない場合はnoexistクラスをスタイルに設定する
				if (pageDataMap.size() == 0) {
					// With no page of that title the anchor gets class noexist. With exactly one,
					// the node's jcr:uuid goes into data-jcr_uuid. With two or more, neither
					// attribute is added.
					buf.append(STYLE_CLASS_NOEXIST);
				// ページが存在する場合はUUIDをデータ属性に設定する
				} else if (pageDataMap.size() == 1) {
			    	Set<String> keySet = pageDataMap.keySet();
			    	PageData pageData = pageDataMap.get(keySet.iterator().next());
			    	Node node = pageData.getNode();
					buf.append(" " + ATTRIBUTE_JCR_UUID + "=\"");
					buf.append(node.getProperty(Property.JCR_UUID).getString());
					buf.append("\"");
				}

				buf.append(">");
			}
		} catch (Exception e) {
			// Errors are printed and swallowed, and parsing goes on with whatever was appended so
			// far.
			e.printStackTrace();
		}
		
	}

	
	@Override
	public void textNodeProcess(StringBuffer buf, String textNode) {
		 // Dispatches on the linkMode set by the latest startElementProcess. After
		 // endElementProcess it is NONE, and nothing is written.
		 textNodeProcessorMap.get(linkMode).textNodeProcess(buf, textNode);
	}

	
	@Override
	public String getStartPattern() {
		return PATTERN_START;
	}


	@Override
	public void endElementProcess(StringBuffer buf) {

		// Same test as in startElementProcess, so </a> is written only when an opening anchor was.
		if ( !linkpath_.isEmpty()) {
			// 終了タグ
			buf.append(END_TAG);
		}
		
		// リンクの種類を無しに戻しておく
		linkMode = LinkMode.NONE;
		
	}

	
	@Override
	public String getEndPattern() {
		return PATTERN_END;
	}
	

	/**
	 * ページ名からリンクパスを作成する
	 * @param pagename ページ名
	 * @return リンクパス
	 * @throws Exception
	 */
	private String buildLinkpathFromPagename(String pagename) throws Exception {
		
		// Sets linkMode as a side effect. File: names go to IMAGERENDER or ATTACHEDFILELINK,
		// depending on FileTypeDeterminator.isImageFile, and keep the name as the path. Category:
		// names get an empty path. Every other name, including :File: and :Category:, becomes an
		// internal link.
		String linkpath = null;
		
		if (pagename.startsWith(PAGENAME_PREFIX_FILE)) {
			// File:から始まる場合は画像かそれ以外で処理を分ける
			if (FileTypeDeterminator.isImageFile(pagename)) {
				linkMode = LinkMode.IMAGERENDER;
				linkpath = buildImageLinkpath(pagename);
			} else {
				linkMode = LinkMode.ATTACHEDFILELINK;
				linkpath = buildAttachLinkpath(pagename);
			}
		} else if (pagename.startsWith(PAGENAME_PREFIX_CATEGORY)) {
			// カテゴリ名のみの場合リンクは生成しない
			linkMode = LinkMode.INNERLINK;
			linkpath = "";
		} else {
			// 内部リンクの場合
			linkMode = LinkMode.INNERLINK;
			linkpath = buildInternalLinkpath(pagename);
		}
		
		return linkpath;
		
	}
	
	
	/**
	 * ファイル名から添付ファイルリンクのリンクパスを作成する
	 * @param pagename ページ名
	 * @return リンクパス
	 */
	private String buildAttachLinkpath(String pagename) {
		return pagename;
	}

	
	/**
	 * ファイル名から画像リンクのリンクパスを作成する
	 * @param pagename ページ名
	 * @return リンクパス
	 */
	private String buildImageLinkpath(String pagename) {
		return pagename;
	}

	
	/**
	 * 内部リンクのリンクパスを作成する
	 * @param pagename ページ名
	 * @return リンクパス
	 * @throws Exception 
	 */
	private String buildInternalLinkpath(String pagename) throws Exception {
		// ファイル・カテゴリの:が先頭に存在する場合は削除して処理する
		if (pagename.startsWith(PAGENAME_PREFIX_COLONFILE)
				|| pagename.startsWith(PAGENAME_PREFIX_COLONCATEGORY)) {
			// Removes only the leading colon, so :Category:X becomes Category:X, which is then
			// used as the href.
			pagename = pagename.replaceFirst(Pattern.quote(":"), "");
		}
		return pagename;
	}


	/**
	 * 属性値として出力する文字列をエスケープする
	 * @param value 文字列
	 * @return エスケープ後の文字列
	 */
	private static String escapeAttribute(String value) {
		if (value == null) {
			return "";
		}
		// & is replaced first so the entities added by the later replacements are not escaped
		// again; for example a<b&c gives a&lt;b&amp;c.
		return value.replace("&", "&amp;")
				.replace("\"", "&quot;")
				.replace("'", "&#39;")
				.replace("<", "&lt;")
				.replace(">", "&gt;");
	}
	

}
