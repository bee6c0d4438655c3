/*
 * Parses one contact XML document into a LegacyContact whose ordered list of ContactOperation
 * entries pairs a provider URI with the ContentValues of one row to insert. parseXml walks the
 * children of the root contact element with a pull parser and reads each child's attributes. It
 * turns person, phone, contact-method, group, organization and photo elements into operations, and
 * each of these must be empty, with its end tag directly after its start tag. The person operation
 * is kept at index 0. getOperationForPeopleOrNull relies on that position to find the person
 * operation and merge later person elements into it.
 */
package com.renratro.android.contactsync.model.legacy;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.Contacts;

import com.renratro.android.util.Base64Util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Represents a LegacyContact as defined in the
 * 1.5 contact sync XML format.
 * 
 * There is a parseXml() static method
 * in this class that will parse the contact and
 * return a new instance containing all of
 * the appropriate operations
 * needed in order to recreate the
 * contact on 1.6 devices.
 * 
 * The operations list is the meat and potatoes
 * of the class.  It contains an ArrayList
 * of ContactOperation objects.  These
 * objects contain a ContentValues
 * object and an Uri.  To create
 * the Contact, simply call:
 * cr.insert(contactOperation.mTargetUri, contactOperation.mCv)
 * For each operation in the list. This will
 * insert the  recreated person.
 *
 */
public class LegacyContact {
	private static final Logger s_logger = LoggerFactory.getLogger( LegacyContact.class );
	/**
	 * Taken from the source-id attribute of the root contact element.
	 */
	public String mSourceId;
	public String mVersion;
	/**
	 * The person row, if any, sits at index 0, and the other rows follow in document order; the
	 * list is empty when the contact has no usable children.
	 */
	public ArrayList<ContactOperation>  mOperations = new ArrayList<ContactOperation>();
	/**
	 * Set from the person element's id attribute; it stays null when there is no person element or
	 * no id.
	 */
	public String mLocalContactId;
	
	/**
	 * Class used to encapsulate the captured
	 * information to create the contact
	 */
	public static class ContactOperation {
		/**
		 * Stays -1 when the source element carried no id; otherwise it holds the parsed id from
		 * the XML.
		 */
		public long mId = -1;
		public Uri mTargetUri;
		public ContentValues mCv;
	}
	
	/**
	 * Parses the contact xml into a new LegacyContact
	 * holding the operations needed to recreate it.
	 * @param personXml The contact xml.
	 * @return LegacyContact 
	 * @throws IOException 
	 * @throws XmlPullParserException 
	 */
	public static LegacyContact parseXml(String personXml) throws XmlPullParserException, IOException {
		
		// The guard avoids building a log string from the whole document when debug logging is
		// off.
		if( s_logger.isDebugEnabled() ) {
			s_logger.debug( "Parsing ContactXml: " + personXml );
		}
		
		LegacyContact retVal = new LegacyContact();
		ArrayList<ContactOperation> operations = retVal.mOperations;
        XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = xmlPullParserFactory.newPullParser();
        parser.setInput(new StringReader(personXml));
        
        // With a null namespace, require and getAttributeValue match on local names alone.
        String namespace = null;
        
        // First, we want to go to the contact tag
        parser.nextTag();
        // Throws XmlPullParserException if the first tag is not a contact start tag, so nothing
        // else is read.
        parser.require(XmlPullParser.START_TAG, namespace, "contact");
        String sourceId = parser.getAttributeValue( namespace, "source-id" );
        retVal.mSourceId = sourceId;
        parser.nextTag();
        
        // Each pass handles one child element, and the loop stops once the parser reaches a tag
        // named contact, which in well-formed input is the root's end tag; a root with no children
        // ends the loop at once and returns an empty operation list.
        while( !parser.getName().equals( "contact" ) ) {
        	String tagName = parser.getName();
        	s_logger.debug("TAGNAME: "+tagName);
        	
        	if( tagName.equals( "person" ) ) {
                parser.require(XmlPullParser.START_TAG, namespace, "person");
                String displayName = parser.getAttributeValue(namespace,"display-name");
                String name = parser.getAttributeValue(namespace,"name");
                
                String notes = parser.getAttributeValue(null, "notes");
                String id = parser.getAttributeValue(null, "id");
                retVal.mLocalContactId = id;
                
                boolean bNewOperationNeeded = false;
                
                // A second person element reuses the operation already at index 0, so its name and
                // notes overwrite the earlier values instead of creating another row.
                ContactOperation person = getOperationForPeopleOrNull( operations );
                
                if( person == null ) {
                	person = new ContactOperation();
                	person.mCv = new ContentValues();
                	bNewOperationNeeded = true;
                }

                if( !"".equals( name ) ) {
                    person.mCv.put( "name", name );
                }
                if( notes != null ) {
                    person.mCv.put( "notes", notes );
                }
                
                // if person is new, add it as the first operation
                if( bNewOperationNeeded ) {
                	if( id != null ) {
                		// Long.parseLong throws NumberFormatException for a non-numeric id, which
                		// aborts the whole parse.
                		person.mId = Long.parseLong( id );
                	}
                	person.mTargetUri = Contacts.People.CONTENT_URI;
                	// Inserting at index 0 keeps the person row ahead of the rows parsed before it
                	// and keeps it where getOperationForPeopleOrNull looks.
                	operations.add( 0, person );
                }

                // The element has no children, so the next tag is its end tag
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, namespace, "person");
            }
            else if( tagName.equals("phone")) {
                parser.require(XmlPullParser.START_TAG, namespace, "phone");
                String type = parser.getAttributeValue(namespace, "type");
                String number = parser.getAttributeValue(namespace, "number");
                String label = parser.getAttributeValue(namespace, "label");
                String id = parser.getAttributeValue(namespace, "id");
                String isprimary = parser.getAttributeValue(namespace, "is-primary");
                
                ContactOperation operation = new ContactOperation();
                if( id != null ) {
                	operation.mId = Long.parseLong( id );
                }
                ContentValues cv = new ContentValues();
                
                if( type != null ) {
                	cv.put( "type", type );
                }
                if( number != null ) {
                	// The same number string is written under both number_key and number.
                	cv.put("number_key", number);
                	cv.put("number", number);
                }
                if( label != null ) {
                	cv.put("label", label);
                }
                if( isprimary != null ) {
                	// Boolean.valueOf gives true only for "true" in any letter case, so "TRUE"
                	// becomes true while "1" or "yes" becomes false.
                	cv.put("isprimary", Boolean.valueOf(isprimary) );
                }
                
                operation.mTargetUri = Contacts.Phones.CONTENT_URI;
                operation.mCv = cv;
                operations.add( operation );
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, namespace, "phone");
            }
            else if (tagName.equals("contact-method")) {
                parser.require(XmlPullParser.START_TAG, namespace, "contact-method");
                String type = parser.getAttributeValue(namespace, "type");
                String data = parser.getAttributeValue(namespace, "data");
                String label = parser.getAttributeValue(namespace, "label");
                String id = parser.getAttributeValue(namespace, "id");
                String kind = parser.getAttributeValue(namespace, "kind");
                String auxdata = parser.getAttributeValue(namespace, "aux-data");
                String isprimary = parser.getAttributeValue(namespace, "is-primary");
                
                
                ContactOperation operation = new ContactOperation();
                if( id != null ) {
                	operation.mId = Long.parseLong( id );
                }
                ContentValues cv = new ContentValues();
                
                if( data != null ) {
                	cv.put( "data", data );
                }
                if( type != null ) {
                	cv.put( "type", type );
                }
                if( label != null ) {
                	cv.put("label", label);
                }
                if( auxdata != null ) {
                	cv.put("aux_data", auxdata);
                }
                if( isprimary != null ) {
                	cv.put("isprimary", Boolean.valueOf(isprimary) );
                }
                // Put unconditionally, so a missing kind attribute yields a kind entry holding
                // null.
                cv.put("kind", kind);
                
                operation.mTargetUri = Contacts.ContactMethods.CONTENT_URI;
                operation.mCv = cv;
                operations.add( operation );
                
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, namespace, "contact-method");
            }
            else if (tagName.equals("group")) {
                parser.require(XmlPullParser.START_TAG, namespace, "group");
                String id = parser.getAttributeValue(namespace, "id");
                
                ContactOperation operation = new ContactOperation();
                ContentValues cv = new ContentValues();
                
                // The group id goes into the values as group_id rather than into mId, which stays
                // -1 for group operations.
                if( id != null ) {
                	cv.put( "group_id", id );
                }
                operation.mTargetUri = Contacts.GroupMembership.CONTENT_URI;
                operation.mCv = cv;
                operations.add( operation );
                
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, namespace, "group");
            }
            else if( tagName.equals("organization")) {
                parser.require(XmlPullParser.START_TAG, namespace, "organization");
                String company = parser.getAttributeValue(namespace, "company");
                String title = parser.getAttributeValue(namespace, "title");
                String type = parser.getAttributeValue(namespace, "type");
                String label = parser.getAttributeValue(namespace, "label");
                String id = parser.getAttributeValue(namespace, "id");
                String isprimary = parser.getAttributeValue(namespace, "is-primary");
                
                ContactOperation operation = new ContactOperation();
                if( id != null ) {
                	operation.mId = Long.parseLong( id );
                }
                ContentValues cv = new ContentValues();
                
                if( company != null ) {
                	cv.put( "company", company );
                }
                if( title != null ) {
                	cv.put( "title", title );
                }
                if( type != null ) {
                	cv.put( "type", type );
                }
                if( label != null ) {
                	cv.put("label", label);
                }
                if( isprimary != null ) {
                	cv.put("isprimary", Boolean.valueOf(isprimary) );
                }
                
                operation.mTargetUri = Contacts.Organizations.CONTENT_URI;
                operation.mCv = cv;
                operations.add( operation );
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, namespace, "organization");
            }
            else if( tagName.equals("photo")) {
                parser.require(XmlPullParser.START_TAG, namespace, "photo");
                String dataId = parser.getAttributeValue(namespace, "data-id"); 
                String data = parser.getAttributeValue(namespace, "data");
                byte[] photoData =  Base64Util.decode(data);
                // When decoding yields null, the photo element adds no operation but is still
                // consumed up to its end tag.
                if( photoData != null ) {
                	ContactOperation operation = new ContactOperation();
                	if( dataId != null ) {
                		operation.mId = Long.parseLong( dataId );
                	}
                	ContentValues cv = new ContentValues();
                	cv.put( "data", photoData );
                	
                	operation.mTargetUri = Contacts.Photos.CONTENT_URI;
                	operation.mCv = cv;
                	operations.add( operation );
                }
                
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, namespace, "photo");
            }
            else if( tagName.equals("mixin_data")) {
				// The element is recognised but ignored, and no operation is produced.
				System.out.println("Not processing mixin_data at the moment");
            }
            else  if( tagName.equals("nickname")
            		|| tagName.equals("event")
            		|| tagName.equals("relation")
            		|| tagName.equals("website")) {
            	// These tags are accepted without producing any operation.
            	System.out.println("1.6 doens't support these fields");
            }
            else {
            	// Any other tag aborts the entire parse with an unchecked exception, so no partial
            	// LegacyContact is returned.
            	throw new RuntimeException("INVALID TAG: "+tagName);
            }
            // Moves past the handled element to the next sibling's start tag or to the root's end
            // tag, which ends the loop.
            parser.nextTag();
        }
		
        return retVal;
	}
	
	/**
	 * Returns the ContactOperation that is associated
	 * with people (i.e. the target is Contacts.People.CONTENT_URI ) 
	 * or null if it doesn't exist
	 * Note: Assumes that Contacts.People.CONTENT_URI, if exists, is at
	 * position 0 in the list.
	 * 
	 * @return the people operation, or null
	 */
	private static ContactOperation getOperationForPeopleOrNull(
			ArrayList<ContactOperation> operations ) {
		ContactOperation retVal = null;
		// Relies on two rules: only the person operation targets People.CONTENT_URI, and that
		// operation is always at index 0; every added operation has its URI set, so the string
		// comparison always has a value to read.
		if( operations.size() > 0 ) {
			ContactOperation firstOperation = operations.get( 0 );
			if( firstOperation.mTargetUri.toString().equals( 
					Contacts.People.CONTENT_URI.toString() ) ) {
				retVal = firstOperation;
			}
		}
		return retVal;
	}
}
