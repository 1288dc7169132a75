/*
 * Turns a response body into an LbsResult with a pull parser. It tracks the open element path in a
 * list and uses an element's text only when that element closes. The setter that gets the text
 * depends on the path's depth and names: DDF/ResultInfo/ResultCode, DDF/ResultInfo/Error/Message,
 * DDF/Feature/Geometry/Lat or Lon, the children of DDF/Feature/OptionProperty, and
 * DDF/ResultInfo/Error/Detail/Code. Any parse or number-format exception yields null instead of a
 * partial result.
 */
package melbevel.core.english.iarea;

import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class LbsXml {

	private LbsXml(){
		
	}


	/**
	 * Elements on other paths are pushed and popped but otherwise ignored; a malformed document or
	 * a non-numeric coordinate returns null.
	 */
	public static LbsResult parseXml( String pXmlString) {

	    LbsResult result = new LbsResult();
	    XmlPullParser pullParser = Xml.newPullParser();
	    StringReader strdr = new StringReader( pXmlString);
	    String element = null;
	    // Stack of open element names, root first; when an END_TAG arrives, the closing element is
	    // still on top, so the size counts it.
	    ArrayList<String> elementList = new ArrayList<String>();
	    // Holds the text of the most recent TEXT event since the last START_TAG. A value is taken
	    // when its element's END_TAG arrives.
	    String text = null;

	    try {
	    	pullParser.setInput( strdr);
	        while (true) {
	        	int type = pullParser.next();
	            switch ( type) {
	            case XmlPullParser.START_DOCUMENT:
	                break;
	            case XmlPullParser.END_DOCUMENT:
	                return result;
	            case XmlPullParser.START_TAG:
	                // Reset so that an empty element such as <AdrCode></AdrCode> yields null
	                // rather than the whitespace or text that came before it.
	                text = null;
	                element = pullParser.getName();
	                if ( element != null && element.length() > 0) {
	                    elementList.add( element);
	                }
	                break;
	            case XmlPullParser.END_TAG:
	                element = pullParser.getName();
	                if ( element != null && element.length() > 0) {

	                    int listCount = elementList.size();

	                    // Depth 3 with the closing element included: for example, the list is
	                    // [DDF, ResultInfo, ResultCode] when </ResultCode> arrives.
	                    if ( listCount == 3) {
	                    	if ( "DDF".equals( elementList.get( 0))
	                    		&& "ResultInfo".equals( elementList.get( 1))
	                    		&& "ResultCode".equals( element)) {

	                    		result.setResultCode( text);

	                    	}

	                    } else if ( listCount == 4) {

	                    	if ( "DDF".equals( elementList.get( 0))
		                   		&& "ResultInfo".equals( elementList.get( 1))
		                   		&& "Error".equals( elementList.get( 2))
		                   		&& "Message".equals( element)) {

		                   		result.setErrorMessage( text);

		                   	} else if ("DDF".equals(elementList.get(0)) && "Feature".equals(elementList.get(1)) && "Geometry".equals(elementList.get(2))) {
		                   		// Coordinates start with a hemisphere letter; S and W are negative
		                   		if ("Lat".equals(element)) {
		                   			// Needs a leading letter plus at least one more character:
		                   			// "N35.5" parses 35.5 from the substring after the first
		                   			// character, while a lone letter or empty text is skipped and
		                   			// the field stays 0.0.
		                   			if (text != null && text.length() > 1) {
										double latitude = Double.parseDouble(text
												.substring(1));
										// Only an S prefix flips the sign, so "S33.9" gives -33.9;
										// any other first character, such as N, keeps the value
										// positive.
										if (text.startsWith("S")) {
											latitude *= -1;
										}
										result.setLatitude(latitude);
									}
		                   		} else if ("Lon".equals(element)) {
		                   			if (text != null && text.length() > 1) {
										double longitude = Double.parseDouble(text
												.substring(1));
										if (text.startsWith("W")) {
											longitude *= -1;
										}
										result.setLongitude(longitude);
									}
		                   		}

		                   	} else if ("DDF".equals(elementList.get(0)) && "Feature".equals(elementList.get(1)) && "OptionProperty".equals(elementList.get(2))) {
		                   		if ("AreaName".equals(element)) {
									result.setAreaName(text);
								} else if ("AreaCode".equals(element)) {
									result.setAreaCode(text);
								} else if ("Adr".equals(element)) {
									result.setAdr(text);
								} else if ("AdrCode".equals(element)) {
									result.setAdrCode(text);
								} else if ("PostCode".equals(element)) {
									result.setPostCode(text);
								}

		                   	}

	                    } else if ( listCount == 5) {

	                    	if ("DDF".equals(elementList.get(0)) && "ResultInfo".equals(elementList.get(1))
								&& "Error".equals(elementList.get(2))
								&& "Detail".equals(elementList.get(3))
								&& "Code".equals(element)) {

	                    		result.setErrorCode(text);
							}

	                    }

	                    // Pop only after matching, so the closing element was still counted in
	                    // listCount; the pull parser's well-formedness checks keep the top equal
	                    // to the name being closed.
	                    elementList.remove( listCount - 1);

	                }

	                break;
	            // Whitespace between tags also arrives here, but START_TAG clears text before each
	            // element's own content.
	            case XmlPullParser.TEXT:
	                text = pullParser.getText();
	                break;
	            }
	        }

	    } catch ( Exception e) {
	    	e.printStackTrace();
	    	// Any failure, including a NumberFormatException from a coordinate, discards the
	    	// partly filled result.
	    	return null;
	    } finally {
	        strdr.close();
	    }
	}

}
