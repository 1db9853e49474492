/*
 * Manages the SQLite file smartchat.db through one shared SQLiteOpenHelper kept in a static field.
 * When no database exists, onCreate builds every table, index, view and trigger at once. For an
 * older database, onUpgrade goes through numbered steps in ascending order and runs each step N
 * whose number is above the stored version. Most column changes follow one sequence: rename the
 * table to temp, create the new shape, copy the rows by column list, then drop temp. These rebuild
 * helpers therefore run one after another and never overlap. The create helpers are called both
 * from onCreate and from upgrade steps, and a failed step stops all later steps and makes
 * onUpgrade throw.
 */
package com.selnevan.ello.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvolia.ello.ui.UiUtils;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.activation.Log2.Logger;

/**
 * SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file. It then calls
 * onCreate when no database exists, onUpgrade when the stored version is lower, and onDowngrade
 * when it is higher.
 */
public class SmartChatDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Must match the last upgrade step, because onUpgrade's final check compares against
     * DB_VERSION_37. Raising this value means adding a new step block and moving that final check
     * to the new number.
     */
    private static final int DATABASE_VERSION = 37;
    
    private static final String DEBUG_TAG = "SmartChat:SmartChatDatabaseHelper";
    
    // Database Name
    private static final String DATABASE_NAME = "smartchat.db";

    /**
     * Built lazily by getInstance under the class lock and set back to null by resetInstance.
     * After a reset, the next getInstance call creates a fresh helper from whatever context it
     * receives.
     */
    private static SmartChatDatabaseHelper instance;
    
    // ALTER TABLE Statements for database schema updates
    private void alterChatTable(SQLiteDatabase sqliteDatabase) {
		// Rebuilds chat in the shape createChatTable gives, inside step 2's transaction. NULL
		// locked values are set to 0 first because the new column's DEFAULT 0 applies only when
		// the column is left out of an INSERT, while an explicit NULL copied from the old table
		// stays NULL. createChatTable can use IF NOT EXISTS here because the rename has already
		// freed the name chat. timestamp_network is not in the copy list, so copied rows get NULL
		// there.
		Logger.debug(DEBUG_TAG, "Enter alterChatTable");

		//Setting all rows with a null 'locked' value to 0
		sqliteDatabase.execSQL("UPDATE chat SET locked = 0 WHERE locked IS NULL");
		Logger.debug(DEBUG_TAG, "alterChatTable : data updated");

		//Renaming chat table to temporary table
		sqliteDatabase.execSQL("ALTER TABLE chat RENAME TO chat_temp");
		Logger.debug(DEBUG_TAG, "alterChatTable : table renamed");

		//Creating new chat table
		createChatTable(sqliteDatabase);
		Logger.debug(DEBUG_TAG, "alterChatTable : new table created");

		//Inserting data from temporary table to new table
		sqliteDatabase.execSQL("INSERT INTO chat(_id,message_id,group_id,number,timestamp,status,chat_text,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,retrycnt,read) SELECT _id,message_id,group_id,number,timestamp,status,chat_text,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,retrycnt,read FROM chat_temp");
		Logger.debug(DEBUG_TAG, "alterChatTable : data inserted");

		//Dropping Temporary table
		sqliteDatabase.execSQL("DROP TABLE chat_temp");
		Logger.debug(DEBUG_TAG, "alterChatTable : temp table dropped");
	}
    
    private void alterChatTableForVersion9( SQLiteDatabase sqLiteDatabase )
	{
		// Step 9 for chat adds timestamp_local and fills it from the old timestamp, which the
		// SELECT lists twice. For example, a row with timestamp 1000 comes out with timestamp 1000
		// and timestamp_local 1000. The name temp is shared with every other version helper, so
		// the DROP at the end must run before the next helper renames its own table to temp.
		Logger.debug(DEBUG_TAG, "Enter alterChatTableForVersion9");
		sqLiteDatabase.execSQL("ALTER TABLE chat RENAME TO temp; ");
		
		sqLiteDatabase.execSQL("CREATE TABLE chat (_id INTEGER PRIMARY KEY,message_id TEXT,group_id INTEGER,number TEXT,timestamp INTEGER,timestamp_local INTEGER,status INTEGER,chat_text TEXT,chat_type INTEGER,locked INTEGER DEFAULT 0,delivery_required INTEGER,displayed_required INTEGER,delivery_sent INTEGER,displayed_sent INTEGER,retrycnt INTEGER,read INTEGER);");
		
		sqLiteDatabase.execSQL("INSERT INTO chat(_id,message_id,group_id,number,timestamp,timestamp_local,status,chat_text,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,retrycnt,read) SELECT _id,message_id,group_id,number,timestamp,timestamp,status,chat_text,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,retrycnt,read FROM temp");
		
		Logger.debug(DEBUG_TAG, "alterChatTableForVersion9 : data inserted");
		
		sqLiteDatabase.execSQL("DROP TABLE temp");
		
		Logger.debug(DEBUG_TAG, "alterChatTableForVersion9 : temp table dropped");
	}
    
    private void alterChatTableForVersion11Local( SQLiteDatabase sqLiteDatabase )
	{
		// Step 11 for chat keeps both columns but copies the old timestamp_local into both of
		// them, so the old timestamp value is discarded. For example, timestamp 1000 and
		// timestamp_local 1200 become 1200 and 1200.
		Logger.debug(DEBUG_TAG, "Enter alterChatTableForVersion11");
		sqLiteDatabase.execSQL("ALTER TABLE chat RENAME TO temp; ");
		
		sqLiteDatabase.execSQL("CREATE TABLE chat (_id INTEGER PRIMARY KEY,message_id TEXT,group_id INTEGER,number TEXT,timestamp INTEGER,timestamp_local INTEGER,status INTEGER,chat_text TEXT,chat_type INTEGER,locked INTEGER DEFAULT 0,delivery_required INTEGER,displayed_required INTEGER,delivery_sent INTEGER,displayed_sent INTEGER,retrycnt INTEGER,read INTEGER);");
		
		sqLiteDatabase.execSQL("INSERT INTO chat(_id,message_id,group_id,number,timestamp,timestamp_local,status,chat_text,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,retrycnt,read) SELECT _id,message_id,group_id,number,timestamp_local,timestamp_local,status,chat_text,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,retrycnt,read FROM temp");
		
		Logger.debug(DEBUG_TAG, "alterChatTableForVersion11 : data inserted");
		
		sqLiteDatabase.execSQL("DROP TABLE temp");
		
		Logger.debug(DEBUG_TAG, "alterChatTableForVersion11 : temp table dropped");
	}
    
    private void alterChatTableForVersion11Network( SQLiteDatabase sqLiteDatabase )
	{
		// Step 12 for chat swaps timestamp_local for timestamp_network. The new timestamp takes
		// the old timestamp_local, and timestamp_network takes the old timestamp. If step 11 ran
		// just before, both inputs are equal. Starting from stored version 11 with timestamp 1000
		// and timestamp_local 1200, the result is timestamp 1200 and timestamp_network 1000. The
		// resulting column list is the one createChatTable builds.
		Logger.debug(DEBUG_TAG, "Enter alterChatTableForVersion11");
		sqLiteDatabase.execSQL("ALTER TABLE chat RENAME TO temp; ");
		
		sqLiteDatabase.execSQL("CREATE TABLE chat (_id INTEGER PRIMARY KEY,message_id TEXT,group_id INTEGER,number TEXT,timestamp INTEGER,timestamp_network INTEGER,status INTEGER,chat_text TEXT,chat_type INTEGER,locked INTEGER DEFAULT 0,delivery_required INTEGER,displayed_required INTEGER,delivery_sent INTEGER,displayed_sent INTEGER,retrycnt INTEGER,read INTEGER);");
		
		sqLiteDatabase.execSQL("INSERT INTO chat(_id,message_id,group_id,number,timestamp,timestamp_network,status,chat_text,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,retrycnt,read) SELECT _id,message_id,group_id,number,timestamp_local,timestamp,status,chat_text,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,retrycnt,read FROM temp");
		
		Logger.debug(DEBUG_TAG, "alterChatTableForVersion11 : data inserted");
		
		sqLiteDatabase.execSQL("DROP TABLE temp");
		
		Logger.debug(DEBUG_TAG, "alterChatTableForVersion11 : temp table dropped");
	}
    
    private void alterVoiceChatTable(SQLiteDatabase sqliteDatabase) {
		// Same sequence as alterChatTable, but the copy is SELECT * with no column list. The old
		// voice_chat therefore needs exactly as many columns, in the same order, as
		// createVoiceChatTable creates, or the INSERT fails and step 2 rolls back.
		Logger.debug(DEBUG_TAG, "Enter alterVoiceChatTable");
		sqliteDatabase.execSQL("UPDATE voice_chat SET locked = 0 WHERE locked IS NULL");
		Logger.debug(DEBUG_TAG, "alterVoiceChatTable : data updated");
		sqliteDatabase.execSQL("ALTER TABLE voice_chat RENAME TO voice_chat_temp");
		Logger.debug(DEBUG_TAG, "alterVoiceChatTable : table renamed");
		createVoiceChatTable(sqliteDatabase);
		Logger.debug(DEBUG_TAG, "alterVoiceChatTable : new table created");
		sqliteDatabase.execSQL("INSERT INTO voice_chat SELECT * FROM voice_chat_temp");
		Logger.debug(DEBUG_TAG, "alterVoiceChatTable : data inserted");
		sqliteDatabase.execSQL("DROP TABLE voice_chat_temp");
		Logger.debug(DEBUG_TAG, "alterVoiceChatTable : temp table dropped");
	}
    
    private void alterVoiceChatTableForVersion19(SQLiteDatabase sqLiteDatabase) 
    {
    	// Step 19 adds call_category. Because it is left out of the INSERT column list, every
    	// copied row gets its DEFAULT 1. The new shape is the same as createVoiceChatTable.
    	Logger.debug(DEBUG_TAG, "Enter alterVoiceChatTableForVersion19" );   	

    	sqLiteDatabase.execSQL("ALTER TABLE voice_chat RENAME TO temp; ");
      	    	  	
    	sqLiteDatabase.execSQL("CREATE TABLE voice_chat (_id INTEGER PRIMARY KEY,number TEXT,call_start_timestamp INTEGER,call_duration INTEGER,locked INTEGER DEFAULT 0,call_type INTEGER,read INTEGER DEFAULT 0,call_category INTEGER DEFAULT 1);");    	
        	
		sqLiteDatabase.execSQL("INSERT INTO voice_chat (_id,number,call_start_timestamp,call_duration,locked,call_type,read) SELECT _id,number,call_start_timestamp,call_duration,locked,call_type,read FROM temp");
		
		sqLiteDatabase.execSQL("DROP TABLE temp");
		
		Logger.debug(DEBUG_TAG, "alterVoiceChatTableForVersion19 : temp table dropped");
	}
    
    private void alterConversationDetailForVersion9( SQLiteDatabase sqLiteDatabase )
	{
		// Step 9 for conversation_detail adds timestamp_local, copied from timestamp in the same
		// way as for chat, so timestamp 500 yields timestamp_local 500.
		Logger.debug(DEBUG_TAG, "Enter alterConversationDetailForVersion9");
		
		sqLiteDatabase.execSQL("ALTER TABLE conversation_detail RENAME TO temp; ");
		
		sqLiteDatabase.execSQL("CREATE TABLE conversation_detail (_id INTEGER PRIMARY KEY,user_id INTEGER,conversation_id INTEGER,event_id INTEGER,event_type INTEGER,timestamp INTEGER,timestamp_local INTEGER);");
		
		sqLiteDatabase.execSQL("INSERT INTO conversation_detail(_id,user_id,conversation_id,event_id,event_type,timestamp,timestamp_local) SELECT _id,user_id,conversation_id,event_id,event_type,timestamp,timestamp FROM temp");
		
		Logger.debug(DEBUG_TAG, "alterConversationDetailForVersion9 : data inserted");
		
		sqLiteDatabase.execSQL("DROP TABLE temp");
		
		Logger.debug(DEBUG_TAG, "alterConversationDetailForVersion9 : temp table dropped");
	}
    
    private void alterConversationDetailForVersion11Local( SQLiteDatabase sqLiteDatabase )
	{
		// Step 11 for conversation_detail copies the old timestamp_local into both timestamp
		// columns. For example, 500 and 650 become 650 and 650.
		Logger.debug(DEBUG_TAG, "Enter alterConversationDetailForVersion11");
		
		sqLiteDatabase.execSQL("ALTER TABLE conversation_detail RENAME TO temp; ");
		
		sqLiteDatabase.execSQL("CREATE TABLE conversation_detail (_id INTEGER PRIMARY KEY,user_id INTEGER,conversation_id INTEGER,event_id INTEGER,event_type INTEGER,timestamp INTEGER,timestamp_local INTEGER);");
		
		sqLiteDatabase.execSQL("INSERT INTO conversation_detail(_id,user_id,conversation_id,event_id,event_type,timestamp,timestamp_local) SELECT _id,user_id,conversation_id,event_id,event_type,timestamp_local,timestamp_local FROM temp");
		
		Logger.debug(DEBUG_TAG, "alterConversationDetailForVersion11 : data inserted");
		
		sqLiteDatabase.execSQL("DROP TABLE temp");
		
		Logger.debug(DEBUG_TAG, "alterConversationDetailForVersion11 : temp table dropped");
	}
    	
    private void alterConversationDetailForVersion11Network( SQLiteDatabase sqLiteDatabase )
	{
		// Step 12 for conversation_detail drops timestamp_local; the single timestamp column takes
		// its value. The result matches createConversationDetailTable, which is why fresh installs
		// never have timestamp_local.
		Logger.debug(DEBUG_TAG, "Enter alterConversationDetailForVersion11");
		
		sqLiteDatabase.execSQL("ALTER TABLE conversation_detail RENAME TO temp; ");
		
		sqLiteDatabase.execSQL("CREATE TABLE conversation_detail (_id INTEGER PRIMARY KEY,user_id INTEGER,conversation_id INTEGER,event_id INTEGER,event_type INTEGER,timestamp INTEGER);");
		
		sqLiteDatabase.execSQL("INSERT INTO conversation_detail(_id,user_id,conversation_id,event_id,event_type,timestamp) SELECT _id,user_id,conversation_id,event_id,event_type,timestamp_local FROM temp");
		
		Logger.debug(DEBUG_TAG, "alterConversationDetailForVersion11 : data inserted");
		
		sqLiteDatabase.execSQL("DROP TABLE temp");
		
		Logger.debug(DEBUG_TAG, "alterConversationDetailForVersion11 : temp table dropped");
	}

    private void alterLongChatTable(SQLiteDatabase sqliteDatabase) {
		// Rebuilds long_chat into createLongChatTable's shape after turning NULL locked values
		// into 0, for the same DEFAULT reason as in alterChatTable. The SELECT * copy needs the
		// old and new tables to have the same number and order of columns.
		Logger.debug(DEBUG_TAG, "Enter alterLongChatTable");
		sqliteDatabase.execSQL("UPDATE long_chat SET locked = 0 WHERE locked IS NULL");
		Logger.debug(DEBUG_TAG, "alterLongChatTable : data updated");
		sqliteDatabase.execSQL("ALTER TABLE long_chat RENAME TO long_chat_temp");
		Logger.debug(DEBUG_TAG, "alterLongChatTable : table renamed");
		createLongChatTable(sqliteDatabase);
		Logger.debug(DEBUG_TAG, "alterLongChatTable : new table created");
		sqliteDatabase.execSQL("INSERT INTO long_chat SELECT * FROM long_chat_temp");
		Logger.debug(DEBUG_TAG, "alterLongChatTable : data inserted");
		sqliteDatabase.execSQL("DROP TABLE long_chat_temp");
		Logger.debug(DEBUG_TAG, "alterLongChatTable : temp table dropped");
	}
    
    private void alterLongChatTableForVersion9( SQLiteDatabase sqLiteDatabase )
	{
		// Step 9 for long_chat adds timestamp_local filled from timestamp. The other long_chat
		// columns, including _data, content_type and _size, are copied by name.
		Logger.debug(DEBUG_TAG, "Enter alterLongChatTableForVersion9");
		
		sqLiteDatabase.execSQL("ALTER TABLE long_chat RENAME TO temp; ");
		
		sqLiteDatabase.execSQL("CREATE TABLE long_chat (_id INTEGER PRIMARY KEY,message_id TEXT,group_id INTEGER,number TEXT,timestamp INTEGER,timestamp_local INTEGER,_data TEXT,content_type TEXT,chat_text TEXT,status INTEGER,chat_type INTEGER,locked INTEGER DEFAULT 0,delivery_required INTEGER,displayed_required INTEGER,delivery_sent INTEGER,displayed_sent INTEGER,read INTEGER, retrycnt INTEGER,_size INTEGER DEFAULT 0);");
		
		sqLiteDatabase.execSQL("INSERT INTO long_chat(_id,message_id,group_id,number,timestamp,timestamp_local,_data,content_type,chat_text,status,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,read,retrycnt,_size) SELECT _id,message_id,group_id,number,timestamp,timestamp,_data,content_type,chat_text,status,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,read,retrycnt,_size FROM temp");
		
		Logger.debug(DEBUG_TAG, "alterLongChatTableForVersion9 : data inserted");
		
		sqLiteDatabase.execSQL("DROP TABLE temp");
		
		Logger.debug(DEBUG_TAG, "alterChatTableForVersion9 : temp table dropped");
	}
    
    private void alterLongChatTableForVersion11( SQLiteDatabase sqLiteDatabase )
	{
		// Step 11 for long_chat writes the old timestamp_local into both timestamp and
		// timestamp_local, matching what the chat and conversation_detail helpers do in the same
		// step.
		Logger.debug(DEBUG_TAG, "Enter alterLongChatTableForVersion11");
		
		sqLiteDatabase.execSQL("ALTER TABLE long_chat RENAME TO temp; ");
		
		sqLiteDatabase.execSQL("CREATE TABLE long_chat (_id INTEGER PRIMARY KEY,message_id TEXT,group_id INTEGER,number TEXT,timestamp INTEGER,timestamp_local INTEGER,_data TEXT,content_type TEXT,chat_text TEXT,status INTEGER,chat_type INTEGER,locked INTEGER DEFAULT 0,delivery_required INTEGER,displayed_required INTEGER,delivery_sent INTEGER,displayed_sent INTEGER,read INTEGER, retrycnt INTEGER,_size INTEGER DEFAULT 0);");
		
		sqLiteDatabase.execSQL("INSERT INTO long_chat(_id,message_id,group_id,number,timestamp,timestamp_local,_data,content_type,chat_text,status,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,read,retrycnt,_size) SELECT _id,message_id,group_id,number,timestamp_local,timestamp_local,_data,content_type,chat_text,status,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,read,retrycnt,_size FROM temp");
		
		Logger.debug(DEBUG_TAG, "alterLongChatTableForVersion11 : data inserted");
		
		sqLiteDatabase.execSQL("DROP TABLE temp");
		
		Logger.debug(DEBUG_TAG, "alterChatTableForVersion11 : temp table dropped");
	}
    
    private void alterLongChatTableForVersion12( SQLiteDatabase sqLiteDatabase )
	{
		// Step 12 for long_chat replaces timestamp_local with timestamp_network. timestamp takes
		// the old timestamp_local and timestamp_network takes the old timestamp, so 1000 and 1200
		// become timestamp 1200 and timestamp_network 1000. The result matches
		// createLongChatTable.
		Logger.debug(DEBUG_TAG, "Enter alterLongChatTableForVersion12");
		
		sqLiteDatabase.execSQL("ALTER TABLE long_chat RENAME TO temp; ");
		
		sqLiteDatabase.execSQL("CREATE TABLE long_chat (_id INTEGER PRIMARY KEY,message_id TEXT,group_id INTEGER,number TEXT,timestamp INTEGER,timestamp_network INTEGER,_data TEXT,content_type TEXT,chat_text TEXT,status INTEGER,chat_type INTEGER,locked INTEGER DEFAULT 0,delivery_required INTEGER,displayed_required INTEGER,delivery_sent INTEGER,displayed_sent INTEGER,read INTEGER, retrycnt INTEGER,_size INTEGER DEFAULT 0);");
		
		sqLiteDatabase.execSQL("INSERT INTO long_chat(_id,message_id,group_id,number,timestamp,timestamp_network,_data,content_type,chat_text,status,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,read,retrycnt,_size) SELECT _id,message_id,group_id,number,timestamp_local,timestamp,_data,content_type,chat_text,status,chat_type,locked,delivery_required,displayed_required,delivery_sent,displayed_sent,read,retrycnt,_size FROM temp");
		
		Logger.debug(DEBUG_TAG, "alterLongChatTableForVersion11 : data inserted");
		
		sqLiteDatabase.execSQL("DROP TABLE temp");
		
		Logger.debug(DEBUG_TAG, "alterChatTableForVersion12 : temp table dropped");
	}

    private void alterGroupInfoTable(SQLiteDatabase sqLiteDatabase)
	{
		// Drops group_info and creates it empty in the current shape, so every stored group row is
		// discarded in step 2. The drop uses IF EXISTS, so a database without the table still
		// passes.
		Logger.debug(DEBUG_TAG, "Enter alterGroupInfoTable");
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS group_info");
		createGroupInfoTable(sqLiteDatabase);
	}

    private void alterGroupMembersTable(SQLiteDatabase sqLiteDatabase)
	{
		// Drops group_members and recreates it empty. Like alterGroupInfoTable, this discards
		// every member row in step 2.
		Logger.debug(DEBUG_TAG, "Enter alterGroupMembersTable");
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS group_members");
		createGroupMembersTable(sqLiteDatabase);
	}

    private void alterGroupInfoTableForVersion7( SQLiteDatabase sqLiteDatabase )
	{
		// Step 7 builds group_info with _conversationid and _conferenceid added as NULL for copied
		// rows. This shape has no _contributionid or thread_id column, so a table created with
		// them in step 2 loses them here; steps 10, 14 and 23 add them back.
		Logger.debug(DEBUG_TAG, "Enter alterGroupInfoTableForVersion7");
		
		sqLiteDatabase.execSQL("ALTER TABLE group_info RENAME TO temp; ");
		
		sqLiteDatabase.execSQL("CREATE TABLE group_info (_id INTEGER PRIMARY KEY,group_name TEXT,is_favorite  INTEGER DEFAULT 0,_data TEXT,_conversationid TEXT,_conferenceid TEXT);");
		
		sqLiteDatabase.execSQL("INSERT INTO group_info(_id,group_name,is_favorite,_data) SELECT _id,group_name,is_favorite,_data FROM temp");
		
		Logger.debug(DEBUG_TAG, "alterGroupInfoTableForVersion7 : data inserted");
		
		sqLiteDatabase.execSQL("DROP TABLE temp");
		
		Logger.debug(DEBUG_TAG, "alterGroupInfoTableForVersion7 : temp table dropped");
	}
    
    private void alterGroupInfoTableForVersion14( SQLiteDatabase sqLiteDatabase )
	{
		// Adds _contributionid, left NULL for copied rows. Both step 10 and step 14 call this, and
		// each call rebuilds the table through temp.
		Logger.debug(DEBUG_TAG, "Enter alterGroupInfoTableForVersion14");
		
		sqLiteDatabase.execSQL("ALTER TABLE group_info RENAME TO temp; ");
		
		sqLiteDatabase.execSQL("CREATE TABLE group_info (_id INTEGER PRIMARY KEY,group_name TEXT,is_favorite  INTEGER DEFAULT 0,_data TEXT,_conversationid TEXT,_conferenceid TEXT,_contributionid TEXT);");
		
		sqLiteDatabase.execSQL("INSERT INTO group_info(_id,group_name,is_favorite,_data,_conversationid,_conferenceid) SELECT _id,group_name,is_favorite,_data,_conversationid,_conferenceid FROM temp");
		
		Logger.debug(DEBUG_TAG, "alterGroupInfoTableForVersion14 : data inserted");
		
		sqLiteDatabase.execSQL("DROP TABLE temp");
		
		Logger.debug(DEBUG_TAG, "alterGroupInfoTableForVersion14 : temp table dropped");
	}
    
    private void alterGroupInfoTableForVersion23( SQLiteDatabase sqLiteDatabase )
    {
        // Step 23 brings group_info to the shape createGroupInfoTable builds. All seven earlier
        // columns are copied by name.
        Logger.debug(DEBUG_TAG, "Enter alterGroupInfoTableForVersion23");
        
        sqLiteDatabase.execSQL("ALTER TABLE group_info RENAME TO temp; ");
        
        sqLiteDatabase.execSQL("CREATE TABLE group_info (_id INTEGER PRIMARY KEY,group_name TEXT,is_favorite  INTEGER DEFAULT 0,_data TEXT,_conversationid TEXT,_conferenceid TEXT,_contributionid TEXT,thread_id INTEGER DEFAULT 0);");
        
        // thread_id starts at its default 0.
        sqLiteDatabase.execSQL("INSERT INTO group_info(_id,group_name,is_favorite,_data,_conversationid,_conferenceid,_contributionid) SELECT _id,group_name,is_favorite,_data,_conversationid,_conferenceid,_contributionid FROM temp");
        
        Logger.debug(DEBUG_TAG, "alterGroupInfoTableForVersion23 : data inserted");
        
        sqLiteDatabase.execSQL("DROP TABLE temp");
        
        Logger.debug(DEBUG_TAG, "alterGroupInfoTableForVersion23 : temp table dropped");
    }
    
    private void alterSocialUserTableForVersion18(SQLiteDatabase sqliteDatabase){
        // Step 18 rebuilds social_user with NOT NULL on contact_id, provider and provider_user_id.
        // Any old row holding NULL in one of those columns makes the INSERT fail, which sets the
        // error flag for the whole upgrade.
        Logger.debug(DEBUG_TAG, "Enter alterSocialUserTableForVersion18");
        
        sqliteDatabase.execSQL("ALTER TABLE social_user RENAME TO temp; ");
        
        sqliteDatabase.execSQL("CREATE TABLE social_user (_id INTEGER PRIMARY KEY NOT NULL,contact_id INTEGER NOT NULL REFERENCES address ( contact_id ),provider TEXT NOT NULL,provider_user_id INTEGER NOT NULL,display_name TEXT);");     
        
        // The unique idx_social_user index is dropped with temp, so this step recreates it
        // afterwards.
        sqliteDatabase.execSQL("INSERT INTO social_user(_id,contact_id,provider,provider_user_id,display_name) SELECT _id,contact_id,provider,provider_user_id,display_name FROM temp");
        sqliteDatabase.execSQL("DROP TABLE temp");
        createSocialUserIndex(sqliteDatabase);
        Logger.debug(DEBUG_TAG, "alterSocialUserTableForVersion18 : temp table dropped");
    }

    private void alterUserInfoTable(SQLiteDatabase sqLiteDatabase)
    {
        // Step 5 adds e164_number, left NULL for every copied row. saveE164NumbersToUserInfo later
        // fills the column in step 7 by picking exactly those NULL rows.
        Logger.debug(DEBUG_TAG, "Enter alterUserInfoTable");
        sqLiteDatabase.execSQL("ALTER TABLE user_info RENAME TO temp");
        sqLiteDatabase.execSQL("CREATE TABLE user_info (_id INTEGER PRIMARY KEY,address_id INTEGER,number TEXT,e164_number TEXT,type INTEGER,presence_status INTEGER DEFAULT 1,status_message TEXT,current_location TEXT,current_timestamp INTEGER,is_default_msg_num INTEGER DEFAULT 0,is_default_call_num INTEGER DEFAULT 0,is_smart_chat_user INTEGER DEFAULT 0);");
        sqLiteDatabase.execSQL("INSERT INTO user_info(_id,address_id,number,type,presence_status,status_message,current_location,current_timestamp,is_default_msg_num,is_default_call_num,is_smart_chat_user) SELECT _id,address_id,number,type,presence_status,status_message,current_location,current_timestamp,is_default_msg_num,is_default_call_num,is_smart_chat_user FROM temp");
        Logger.debug(DEBUG_TAG, "alterUserInfoTable : data inserted");
        sqLiteDatabase.execSQL("DROP TABLE temp");
        Logger.debug(DEBUG_TAG, "alterUserInfoTable : temp table dropped");
    }

    private void alterUserInfoTableForVersion17(SQLiteDatabase sqLiteDatabase)
    {
        // Step 17 adds is_rcs_user, which takes DEFAULT 0 for copied rows. This produces
        // createUserInfoTable's current shape.
        Logger.debug(DEBUG_TAG, "Enter alterUserInfoTableForVersion17");
        sqLiteDatabase.execSQL("ALTER TABLE user_info RENAME TO temp; ");
        sqLiteDatabase.execSQL("CREATE TABLE user_info (_id INTEGER PRIMARY KEY,address_id INTEGER,number TEXT,e164_number TEXT,type INTEGER,presence_status INTEGER DEFAULT 1,status_message TEXT,current_location TEXT,current_timestamp INTEGER,is_default_msg_num INTEGER DEFAULT 0,is_default_call_num INTEGER DEFAULT 0,is_smart_chat_user INTEGER DEFAULT 0,is_rcs_user INTEGER DEFAULT 0);");
        sqLiteDatabase.execSQL("INSERT INTO user_info(_id,address_id,number,e164_number,type,presence_status,status_message,current_location,current_timestamp,is_default_msg_num,is_default_call_num,is_smart_chat_user) SELECT _id,address_id,number,e164_number,type,presence_status,status_message,current_location,current_timestamp,is_default_msg_num,is_default_call_num,is_smart_chat_user FROM temp");
        Logger.debug(DEBUG_TAG, "alterUserInfoTableForVersion17 : data inserted");
        sqLiteDatabase.execSQL("DROP TABLE temp");
        Logger.debug(DEBUG_TAG, "alterUserInfoTableForVersion17 : temp table dropped");
    }

    private void alterCallTableForVersion20(SQLiteDatabase sqliteDatabase) {
        // Step 20 adds call_path, which takes DEFAULT 1 for every copied call row. The shape
        // matches createCallTable.
        Logger.debug(DEBUG_TAG, "Enter alterCallTableForVersion20");
        sqliteDatabase.execSQL("ALTER TABLE call RENAME TO temp; ");
        sqliteDatabase.execSQL("CREATE TABLE call (_id INTEGER PRIMARY KEY,call_id INTEGER KEY,call_start_timestamp INTEGER,call_duration INTEGER,call_type INTEGER,call_path INTEGER DEFAULT 1,locked INTEGER,number TEXT,read INTEGER);");
        sqliteDatabase.execSQL("INSERT INTO call (_id,call_id,call_start_timestamp,call_duration,call_type,locked,number,read) SELECT _id,call_id,call_start_timestamp,call_duration,call_type,locked,number,read FROM temp");
        sqliteDatabase.execSQL("DROP TABLE temp");
        Logger.debug(DEBUG_TAG, "alterCallTableForVersion20 : temp table dropped");
    }

    private void alterCallAnalyticsTable(SQLiteDatabase sqLiteDatabase) {
        // Drops callsAnalyticsTracker with its rows and recreates it with the current column list.
        // Steps 26, 27, 28, 29 and 31 call it, so each of those steps clears the table again.
        Logger.debug(DEBUG_TAG, "Enter alterCallAnalyticsTable");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS callsAnalyticsTracker");
        createCallsAnalyticsTrackerTable(sqLiteDatabase);
    }

    private void alterConfCallAnalyticsTable(SQLiteDatabase sqLiteDatabase) {
        // Drops confCallAnalyticsTracker with its rows and recreates it. Step 34 uses this to
        // replace the table that step 33 created.
        Logger.debug(DEBUG_TAG, "Enter alterConfCallAnalyticsTable");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS confCallAnalyticsTracker");
        createConfCallAnalyticsTrackerTable(sqLiteDatabase);
    }

    private void alterRegistrationAnalyticsTable(SQLiteDatabase sqLiteDatabase) {
        // Drops registrationAnalyticsTracker with its rows and recreates it with the current
        // column list. Steps 28 and 29 call it.
        Logger.debug(DEBUG_TAG, "Enter alterRegistrationAnalyticsTable");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS registrationAnalyticsTracker");
        createRegistrationAnalyticsTrackerTable(sqLiteDatabase);
    }

    //ALTER TABLE Statements for DB 21 and above
	private void alterSmsMessageIdMappingTable(SQLiteDatabase sqLiteDatabase) {
		// Discards every msgid_mapping row and recreates the table with thread_id DEFAULT 0. Steps
		// 23 to 29 call this, so an upgrade from an old version empties the table several times in
		// a row.
		Logger.debug(DEBUG_TAG, "Enter alterSmsMessageIdMappingTable");
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS msgid_mapping");
		createMsgidMappingTable(sqLiteDatabase);
	}

	private void alterSmsTableForVersion20(SQLiteDatabase sqliteDatabase) {
		// Step 20 adds sms_path (DEFAULT 1) and retrycnt (DEFAULT 0) to sms. Because both are left
		// out of the copy list, copied rows take those defaults.
		Logger.debug(DEBUG_TAG, "Enter alterSmsTableForVersion20");
		sqliteDatabase.execSQL("ALTER TABLE sms RENAME TO temp; ");
		sqliteDatabase.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY,message_id INTEGER,timestamp INTEGER,status INTEGER,sms_type INTEGER,sms_text TEXT,sms_path INTEGER DEFAULT 1,locked INTEGER DEFAULT 0,number TEXT,retrycnt INTEGER DEFAULT 0,read INTEGER);");
		sqliteDatabase.execSQL("INSERT INTO sms (_id,message_id,timestamp,status,sms_type,sms_text,locked,number,read) SELECT _id,message_id,timestamp,status,sms_type,sms_text,locked,number,read FROM temp");
		sqliteDatabase.execSQL("DROP TABLE temp");
		Logger.debug(DEBUG_TAG, "alterSmsTableForVersion20 : temp table dropped");
	}

	private void alterMmsTableForVersion21(SQLiteDatabase sqLiteDatabase) {
		// Step 21 rebuilds mms with size and exp_time (DEFAULT 0) and content_loc (NULL). The
		// INSERT copies only the columns it names.
		Logger.debug(DEBUG_TAG, "Enter alterMmsTableForVersion21");
		sqLiteDatabase.execSQL("ALTER TABLE mms RENAME TO temp; ");
		sqLiteDatabase.execSQL("CREATE TABLE mms (_id INTEGER PRIMARY KEY,pdu_id TEXT,mms_sub TEXT,mms_text TEXT,timestamp INTEGER,mms_type INTEGER,attachment_ct TEXT,attachment_uri TEXT,status INTEGER,d_status INTEGER,rr_status INTEGER,locked INTEGER,number TEXT,size INTEGER DEFAULT 0,exp_time INTEGER DEFAULT 0,content_loc TEXT,read INTEGER);");
		sqLiteDatabase.execSQL("INSERT INTO mms (_id,pdu_id,mms_sub,mms_text,mms_type,attachment_ct,attachment_uri,status,d_status,rr_status,locked,number,read) SELECT _id,pdu_id,mms_sub,mms_text,mms_type,attachment_ct,attachment_uri,status,d_status,rr_status,locked,number,read FROM temp");
		sqLiteDatabase.execSQL("DROP TABLE temp");
		Logger.debug(DEBUG_TAG, "alterMmsTableForVersion21 : temp table dropped");
	}

	private void alterSmsTableForVersion23(SQLiteDatabase sqLiteDatabase) {
		// Step 23 adds group_id and failed_uri, both NULL for copied rows. sms_path and retrycnt
		// are not in the copy list, so they are reset to their defaults of 1 and 0.
		Logger.debug(DEBUG_TAG, "Enter alterSmsTableForVersion23");
		sqLiteDatabase.execSQL("ALTER TABLE sms RENAME TO temp; ");
		sqLiteDatabase.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY,message_id INTEGER,timestamp INTEGER,status INTEGER,sms_type INTEGER,sms_text TEXT,sms_path INTEGER DEFAULT 1,locked INTEGER,number TEXT,retrycnt INTEGER DEFAULT 0,read INTEGER,group_id INTEGER, failed_uri TEXT);");
		sqLiteDatabase.execSQL("INSERT INTO sms (_id,message_id,timestamp,status,sms_type,sms_text,locked,number,read) SELECT _id,message_id,timestamp,status,sms_type,sms_text,locked,number,read FROM temp");
		sqLiteDatabase.execSQL("DROP TABLE temp");
		Logger.debug(DEBUG_TAG, "alterSmsTableForVersion23 : temp table dropped");
	}

	private void alterMmsTableForVersion23(SQLiteDatabase sqLiteDatabase) {
		// Step 23 adds group_id to mms, NULL for copied rows. This shape is the one createMmsTable
		// builds.
		Logger.debug(DEBUG_TAG, "Enter alterMmsTableForVersion23");
		sqLiteDatabase.execSQL("ALTER TABLE mms RENAME TO temp; ");
		sqLiteDatabase.execSQL("CREATE TABLE mms (_id INTEGER PRIMARY KEY,pdu_id TEXT,mms_sub TEXT,mms_text TEXT,timestamp INTEGER,mms_type INTEGER,attachment_ct TEXT,attachment_uri TEXT,status INTEGER,d_status INTEGER,rr_status INTEGER,locked INTEGER,number TEXT,size INTEGER DEFAULT 0,exp_time INTEGER DEFAULT 0,content_loc TEXT,read INTEGER,group_id INTEGER);");
		sqLiteDatabase.execSQL("INSERT INTO mms (_id,pdu_id,mms_sub,mms_text,mms_type,attachment_ct,attachment_uri,status,d_status,rr_status,locked,number,read) SELECT _id,pdu_id,mms_sub,mms_text,mms_type,attachment_ct,attachment_uri,status,d_status,rr_status,locked,number,read FROM temp");
		sqLiteDatabase.execSQL("DROP TABLE temp");
		Logger.debug(DEBUG_TAG, "alterMmsTableForVersion23 : temp table dropped");
	}

	private void setLongChatMessageAsBlank(SQLiteDatabase sqLiteDatabase) {
		// Has no WHERE clause, so every long_chat row's chat_text is overwritten in step 15,
		// within the same transaction as the conversation cleanup.
		Logger.debug(DEBUG_TAG, "Enter setLongChatMessageAsBlank");
		sqLiteDatabase.execSQL("UPDATE long_chat SET chat_text =\"\"");
	}
	
	//Deleting conversations whose timestamp is zero or less
	private void deleteConversationForInvalidTimestamp(SQLiteDatabase sqLiteDatabase) {
		// Rows whose timestamp is NULL are kept, because in SQL the comparison NULL <= 0 is not
		// true. The delete does not touch conversation_detail.
		Logger.debug(DEBUG_TAG, "Enter deleteConversationForInvalidTimestamp");
		sqLiteDatabase.execSQL("DELETE from conversations WHERE timestamp <= 0");
	}
	
    /**
     * Dropping first lets this run both on a fresh database and after the step 18 rebuild. The
     * index is UNIQUE over (contact_id, provider), so existing duplicate pairs make index creation
     * fail and set the error flag in steps 13 or 18.
     */
    private static void createSocialUserIndex(SQLiteDatabase db) {
        // insert the query to drop the index if it exists
        db.execSQL("DROP INDEX IF EXISTS idx_social_user;");       
        // create index on table social_user
        db.execSQL("CREATE UNIQUE INDEX idx_social_user ON social_user (contact_id ASC,provider ASC);");
    }
    
    /**
     * The square brackets around action quote that column name. The UNIQUE index means two tracker
     * rows with the same category, action, label and start_tm cannot coexist; an insert that would
     * duplicate them fails.
     */
    private static void createTrackerIndex(SQLiteDatabase db) {
        // insert the query to drop the index if it exists
        db.execSQL("DROP INDEX IF EXISTS idx_tracker;");       
        // create index on table tracker
        db.execSQL("CREATE UNIQUE INDEX idx_tracker ON tracker (category,[action],label,start_tm );");
    }
    
    /**
     * Dropping and recreating the view replaces its definition each time it runs. A NULL *_tm
     * value gives NULL for the matching *_t text column, since concatenation with NULL yields
     * NULL.
     */
    private static void createTrackerView(SQLiteDatabase db) {
         // insert the query to drop the view if it exists
        db.execSQL("DROP VIEW IF EXISTS [v_tracker];");
        // Each *_tm column holds epoch milliseconds and is shown as local date-time plus a
        // millisecond suffix. The suffix is zero-padded to three digits: start_tm 1700000000005
        // shows "...:20.005".
        db.execSQL("CREATE VIEW [v_tracker] AS SELECT *, datetime(start_tm/1000,'unixepoch','localtime')||'.'||substr('00'||(start_tm%1000),-3) start_t, datetime(end_tm/1000,'unixepoch','localtime')||'.'||substr('00'||(end_tm%1000),-3) end_t, datetime(last_update_tm/1000,'unixepoch','localtime')||'.'||substr('00'||(last_update_tm%1000),-3) last_update_t, datetime(posted_tm/1000,'unixepoch','localtime')||'.'||substr('00'||(posted_tm%1000),-3) posted_t FROM tracker;");
    }
    
    /**
     * The trigger stamps last_update_tm with the current time in milliseconds after any UPDATE on
     * a tracker row. The value is rounded down to whole seconds because strftime('%s') returns
     * seconds, so 1700000000 seconds becomes 1700000000000. SQLite leaves recursive triggers off
     * by default, so the trigger's own UPDATE does not fire it again.
     */
    private static void createTrackerUpdateTrigger(SQLiteDatabase db) {
        // insert the query to drop the trigger if it exists
        db.execSQL("DROP TRIGGER IF EXISTS tracker_update;");
        db.execSQL("CREATE TRIGGER IF NOT EXISTS tracker_update AFTER UPDATE ON tracker BEGIN UPDATE tracker SET last_update_tm = strftime('%s','now')*1000 WHERE rowid = new.rowid; END;");
    }
    
    private void createTerminateAppTrackerTable(SQLiteDatabase sqliteDatabase) {
        // The type name LONG gives _id NUMERIC affinity in SQLite, not INTEGER, so _id is an
        // ordinary primary key rather than an alias of rowid. SQLite does not assign it
        // automatically on insert.
        sqliteDatabase.execSQL("CREATE TABLE IF NOT EXISTS terminateAppTracker (_id LONG PRIMARY KEY,restart_status TEXT,cause TEXT);");        
    }
    
    private void createSocialUserTable(SQLiteDatabase db) {
        // Uses IF NOT EXISTS, so step 13 leaves an existing social_user untouched. The REFERENCES
        // clause is only checked when SQLite foreign-key enforcement is turned on.
        db.execSQL("CREATE TABLE IF NOT EXISTS social_user (_id INTEGER PRIMARY KEY NOT NULL,contact_id INTEGER NOT NULL REFERENCES address ( contact_id ),provider TEXT NOT NULL,provider_user_id INTEGER NOT NULL,display_name TEXT);");
    }

    
/////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////////////////////////
////           Table Creation
/////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////////////////////////

    private void createGroupDeliveryStatusTable(SQLiteDatabase db) {
        // One row per message and member pair. message_id is TEXT here, the same type used by chat
        // and long_chat, and delivery_status starts at 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS group_delivery_status (_id INTEGER PRIMARY KEY,message_id TEXT,member_id INTEGER,delivery_status  INTEGER DEFAULT 0);");
    }

    /**
     * Not UNIQUE, so many member rows can share one message_id. The index speeds up lookups of all
     * statuses for a single message.
     */
    private static void createGroupDeliveryStatusIndex(SQLiteDatabase db) {
        // insert the query to drop the index if it exists
        db.execSQL("DROP INDEX IF EXISTS idx_group_delivery_status;");       
        // create index on table group_delivery_status
        db.execSQL("CREATE INDEX idx_group_delivery_status ON group_delivery_status (message_id);");
    }
    
    private void createCacheEntryTable(SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS cache_entry");
        // _id is declared CHAR, so it gets TEXT affinity and is not a rowid alias. All columns
        // except tags are NOT NULL, so inserts must supply them.
        db.execSQL("CREATE TABLE IF NOT EXISTS cache_entry (_id CHAR PRIMARY KEY NOT NULL,file_name CHAR NOT NULL,created INTEGER NOT NULL,expire_after INTEGER NOT NULL,lru INTEGER NOT NULL,tags CHAR)");
    }

    private void createAddressTable(SQLiteDatabase db) {
        // contact_id defaults to -1 when an address row is inserted without one. social_user rows
        // point at this column.
        db.execSQL("CREATE TABLE IF NOT EXISTS address (_id INTEGER PRIMARY KEY,contact_id INTEGER DEFAULT -1,favorite INTEGER DEFAULT 0);");
    }
		 
	private void createCapabilityStatusTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS capability_status (_id INTEGER PRIMARY KEY,user_id INTEGER,status INTEGER);");
	}

	private void createStatusMessageTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS status_message (_id INTEGER PRIMARY KEY,address_id INTEGER,status_type INTEGER,status_message TEXT);");
	}
	
	private void createUserInfoTable(SQLiteDatabase db) {
		// Current user_info shape. Upgrades reach the same column list through alterUserInfoTable
		// at step 5 and alterUserInfoTableForVersion17 at step 17.
		db.execSQL("CREATE TABLE IF NOT EXISTS user_info (_id INTEGER PRIMARY KEY,address_id INTEGER,number TEXT,e164_number TEXT,type INTEGER,presence_status INTEGER DEFAULT 1,status_message TEXT,current_location TEXT,current_timestamp INTEGER,is_default_msg_num INTEGER DEFAULT 0,is_default_call_num INTEGER DEFAULT 0,is_smart_chat_user INTEGER DEFAULT 0,is_rcs_user INTEGER DEFAULT 0);");
	}
	
	private void createGroupInfoTable(SQLiteDatabase db) {
		// Current group_info shape. It is also reached through the step 23 rebuild, and
		// alterGroupInfoTable recreates it empty at step 2.
		db.execSQL("CREATE TABLE IF NOT EXISTS group_info (_id INTEGER PRIMARY KEY,group_name TEXT,is_favorite  INTEGER DEFAULT 0,_data TEXT,_conversationid TEXT,_conferenceid TEXT,_contributionid TEXT,thread_id INTEGER DEFAULT 0);");
	}
	
	private void createGroupMembersTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS group_members (_id INTEGER PRIMARY KEY,group_id INTEGER,number TEXT);");
	}
		
	private void createConversationsTable(SQLiteDatabase db) {
		// deleteConversationForInvalidTimestamp removes rows from this table whose timestamp is
		// zero or negative.
		db.execSQL("CREATE TABLE IF NOT EXISTS conversations (_id INTEGER PRIMARY KEY,address_id INTEGER,group_id INTEGER,multi_con_addrs TEXT,timestamp INTEGER,snippet TEXT,event_type INTEGER,attachment_type INTEGER,event_direction INTEGER);");
	}
	
	private void createConversationDetailTable(SQLiteDatabase db) {
		// Has no timestamp_local, which matches the result of
		// alterConversationDetailForVersion11Network at step 12.
		db.execSQL("CREATE TABLE IF NOT EXISTS conversation_detail (_id INTEGER PRIMARY KEY,user_id INTEGER,conversation_id INTEGER,event_id INTEGER,event_type INTEGER,timestamp INTEGER);");
	}
	
    private void createVoiceChatTable(SQLiteDatabase db) {
        // Same shape as the step 19 rebuild. call_category starts at 1 and read at 0 when they are
        // omitted from an insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS voice_chat (_id INTEGER PRIMARY KEY,number TEXT,call_start_timestamp INTEGER,call_duration INTEGER,locked INTEGER DEFAULT 0,call_type INTEGER,read INTEGER DEFAULT 0,call_category INTEGER DEFAULT 1);");
    }

	private void createCallTable(SQLiteDatabase db) {
		// Same column list as alterCallTableForVersion20, with call_path defaulting to 1.
		db.execSQL("CREATE TABLE IF NOT EXISTS call (_id INTEGER PRIMARY KEY,call_id INTEGER KEY,call_start_timestamp INTEGER,call_duration INTEGER,call_type INTEGER,call_path INTEGER DEFAULT 1,locked INTEGER,number TEXT,read INTEGER);");
	}
	
    private void createSmsTable(SQLiteDatabase db) {
        // The step 23 shape of sms. recreateSmsAndChatTables drops sms and then calls this, which
        // is how steps 24 onward reset the table.
        db.execSQL("CREATE TABLE IF NOT EXISTS sms (_id INTEGER PRIMARY KEY,message_id INTEGER,timestamp INTEGER,status INTEGER,sms_type INTEGER,sms_text TEXT,sms_path INTEGER DEFAULT 1,locked INTEGER,number TEXT,retrycnt INTEGER DEFAULT 0,read INTEGER,group_id INTEGER,failed_uri TEXT);");
    }
    
    private void createMultipartSmsTable(SQLiteDatabase db) {
        // Dropping first means every call discards stored parts. onCreate and steps 25, 26, 27 and
        // 32 all start multipartsms empty.
        db.execSQL("DROP TABLE IF EXISTS multipartsms");
        db.execSQL("CREATE TABLE IF NOT EXISTS multipartsms (_id INTEGER PRIMARY KEY,message_id INTEGER,timestamp INTEGER,part_id INTEGER,refid INTEGER,num_parts INTEGER,mmsportno INTEGER,number TEXT,sms_text TEXT);");
    }
	        
	private void createDeferredMessageTable(SQLiteDatabase db) {
		// size defaults to 0. Step 6 adds this table with IF NOT EXISTS, so an existing table
		// survives that step.
		db.execSQL("CREATE TABLE IF NOT EXISTS deferred_message (_id INTEGER PRIMARY KEY,_data TEXT,number TEXT,size INTEGER DEFAULT 0);");
	}
            
	private void createConfCallAnalyticsTrackerTable(SQLiteDatabase db) {
		// _id LONG gives NUMERIC affinity and no automatic rowid value, as with
		// terminateAppTracker. Step 33 creates this table and step 34 drops and recreates it.
		db.execSQL("CREATE TABLE IF NOT EXISTS confCallAnalyticsTracker (_id LONG PRIMARY KEY,start_tm INTEGER,end_tm INTEGER,conf_id TEXT,callType TEXT,endCause TEXT,roaming_status INTEGER,avgJitter INTEGER,cellular_rssi INTEGER,handlOverAttempts INTEGER,packetLossPercentage INTEGER,wifi_id TEXT,mac_id TEXT,device_location TEXT,hold_status TEXT,connection_type INTEGER,info TEXT,number TEXT);");
	}
        
    private void createCallsAnalyticsTrackerTable(SQLiteDatabase db) {
        // Same LONG primary-key rule as the other analytics trackers. alterCallAnalyticsTable
        // drops and recreates it with this column list.
        db.execSQL("CREATE TABLE IF NOT EXISTS callsAnalyticsTracker (_id LONG PRIMARY KEY,info TEXT,roaming_status INTEGER,start_tm INTEGER,end_tm INTEGER,endCause TEXT,avgJitter INTEGER,cellular_rssi INTEGER,handlOverAttempts INTEGER,packetLossPercentage INTEGER,wifi_id TEXT,mac_id TEXT,device_location TEXT,hold_status TEXT,callType TEXT,connection_type INTEGER);");
    }
	
	private void createRegcacheTable(SQLiteDatabase db) {
		// expiry_time uses the type name LONG, which SQLite stores with NUMERIC affinity. Step 29
		// adds the table.
		db.execSQL("CREATE TABLE IF NOT EXISTS regcache (_id INTEGER PRIMARY KEY,sip_uri TEXT,expiry_time LONG);");
	}
	
	private void createLongChatTable(SQLiteDatabase db) {
		// Final long_chat shape, reached by upgrades at step 12 through
		// alterLongChatTableForVersion12.
		db.execSQL("CREATE TABLE IF NOT EXISTS long_chat (_id INTEGER PRIMARY KEY,message_id TEXT,group_id INTEGER,number TEXT,timestamp INTEGER,timestamp_network INTEGER,_data TEXT,content_type TEXT,chat_text TEXT,status INTEGER,chat_type INTEGER,locked INTEGER DEFAULT 0,delivery_required INTEGER,displayed_required INTEGER,delivery_sent INTEGER,displayed_sent INTEGER,read INTEGER, retrycnt INTEGER,_size INTEGER DEFAULT 0);");
	}
        
	private void createChatTable(SQLiteDatabase db) {
		// Final chat shape, reached by upgrades at step 12 through
		// alterChatTableForVersion11Network.
		db.execSQL("CREATE TABLE IF NOT EXISTS chat (_id INTEGER PRIMARY KEY,message_id TEXT,group_id INTEGER,number TEXT,timestamp INTEGER,timestamp_network INTEGER,status INTEGER,chat_text TEXT,chat_type INTEGER,locked INTEGER DEFAULT 0,delivery_required INTEGER,displayed_required INTEGER,delivery_sent INTEGER,displayed_sent INTEGER,retrycnt INTEGER,read INTEGER);");
	}
    
    private void createMobileDataUsageAnalyticsTrackerTable(SQLiteDatabase db) {
        // mobileUsageDate is NOT NULL, so each usage row must carry it. Steps 25, 26 and 27 all
        // call this, and IF NOT EXISTS makes the repeats no-ops.
        db.execSQL("CREATE TABLE IF NOT EXISTS mobileDataUsageAnalyticsTracker (_id INTEGER PRIMARY KEY,mobileUsageDate TEXT NOT NULL,mobileConnectedTimeTotal INTEGER,registration3GTimeTotal INTEGER,registrationLTETimeTotal INTEGER,registrationHSPATimeTotal INTEGER,mobileCallMinsTotalMO INTEGER,mobileCallMinsTotalMT INTEGER,mobile_sms_num_MO INTEGER,mobile_sms_num_MT INTEGER,mobile_mms_num_MO INTEGER,mobile_mms_num_MT INTEGER,mobile_calls_num_MO INTEGER ,mobile_calls_num_MT INTEGER );");
    }

    private void createRememberedApTable(SQLiteDatabase db) {
        // Unlike most create helpers here, the CREATE TABLE has no IF NOT EXISTS, so it expects
        // remembered_ap to be absent. An existing table makes it throw, and in step 19 that sets
        // the error flag.
        db.execSQL("DROP INDEX IF EXISTS remembered_ap");
        db.execSQL("CREATE TABLE remembered_ap (_id INTEGER PRIMARY KEY,ssid TEXT NOT NULL,state INTEGER DEFAULT 0)");
    }
	    
    private void createRegistrationAnalyticsTrackerTable(SQLiteDatabase db) {
        // LONG primary key with NUMERIC affinity. Step 23 creates the table if absent, and steps
        // 28 and 29 drop and rebuild it.
        db.execSQL("CREATE TABLE IF NOT EXISTS registrationAnalyticsTracker (_id LONG PRIMARY KEY,info TEXT,macro_strength INTEGER,start_tm INTEGER,end_tm INTEGER,status TEXT,event_cause TEXT,roaming_status INTEGER,wifi_id TEXT,mac_id TEXT,device_location TEXT,connection_type INTEGER);");
    }
	    
    private void createWifiEventsTable(SQLiteDatabase db) {
        // Step 24 adds this table with IF NOT EXISTS. is_group, event_id and status are plain
        // integers with no defaults.
        db.execSQL("CREATE TABLE IF NOT EXISTS wifi_events (_id INTEGER PRIMARY KEY,is_group INTEGER,event_id INTEGER,status INTEGER);");
    }
	       
    private void createWifiUsageAnalyticsTrackerTable(SQLiteDatabase db) {
        // wifiUsageDate is NOT NULL. Step 23 creates the table if absent and never rebuilds it
        // afterwards.
        db.execSQL("CREATE TABLE IF NOT EXISTS wifiUsageAnalyticsTracker (_id INTEGER PRIMARY KEY,wifiUsageDate TEXT NOT NULL,wifiConnectedTimeTotal INTEGER,registrationTimeTotal INTEGER,wiFiCallMinsTotalMO INTEGER,wiFiCallMinsTotalMT INTEGER,cellularCallMinutesTotalMO INTEGER,cellularCallMinutesTotalMT INTEGER,cellular_calls_num_MO INTEGER,cellular_calls_num_MT INTEGER,wifi_sms_num_MO INTEGER,wifi_sms_num_MT INTEGER,wifi_mms_num_MO INTEGER,wifi_mms_num_MT INTEGER,cellular_mms_num_MO INTEGER,cellular_mms_num_MT INTEGER,wifi_calls_num_MO INTEGER ,wifi_calls_num_MT INTEGER ,connectedAPS TEXT, registeredAPS TEXT);");
    }
	               
	private void createMsgidMappingTable(SQLiteDatabase db) {
		// thread_id defaults to 0. alterSmsMessageIdMappingTable drops the table and recreates it
		// through this method.
		db.execSQL("CREATE TABLE IF NOT EXISTS msgid_mapping (_id INTEGER PRIMARY KEY,msg_id INTEGER,map_messageid INTEGER,_contactnumber TEXT,_state TEXT,locked INTEGER,thread_id INTEGER DEFAULT 0);");
	}
	
    private void createBlockedNumberListTable(SQLiteDatabase db) {
        // Step 35 adds this table with IF NOT EXISTS. Numbers are stored both as entered and in
        // e164Number form.
        db.execSQL("CREATE TABLE IF NOT EXISTS blocked_number_list (_id INTEGER PRIMARY KEY,number TEXT,e164Number TEXT)");
    }
   
    private void createSpamMessageListTable(SQLiteDatabase db) {
        // Step 35 creates this table alongside blocked_number_list.
        db.execSQL("CREATE TABLE IF NOT EXISTS spam_message_list (_id INTEGER PRIMARY KEY,number TEXT,timestamp INTEGER,body TEXT,message_type INTEGER,message_path INTEGER,slot_id INTEGER,read INTEGER,exp_time TEXT,subject TEXT,content_loc TEXT,message_size INTEGER,push_data TEXT,display_time TEXT)");
    }
    
	private void createMmsTable(SQLiteDatabase db) {
		// Final mms shape, identical to alterMmsTableForVersion23. recreateSmsAndChatTables also
		// uses it to reset mms.
		db.execSQL("CREATE TABLE IF NOT EXISTS mms (_id INTEGER PRIMARY KEY,pdu_id TEXT,mms_sub TEXT,mms_text TEXT,timestamp INTEGER,mms_type INTEGER,attachment_ct TEXT,attachment_uri TEXT,status INTEGER,d_status INTEGER,rr_status INTEGER,locked INTEGER,number TEXT,size INTEGER DEFAULT 0,exp_time INTEGER DEFAULT 0,content_loc TEXT,read INTEGER,group_id INTEGER);");
	}

	private void createTrackerTable(SQLiteDatabase db) {
		// category, action, label and start_tm are NOT NULL and together form the UNIQUE
		// idx_tracker key. last_update_tm is kept by the tracker_update trigger after each UPDATE.
		db.execSQL("CREATE TABLE IF NOT EXISTS tracker (_id INTEGER PRIMARY KEY,category TEXT NOT NULL,action TEXT NOT NULL,label TEXT NOT NULL,value1 REAL,value1_units TEXT,value2 REAL,value2_units TEXT,start_tm INTEGER NOT NULL,end_tm INTEGER,last_update_tm INTEGER, posted_tm INTEGER);");
	}

	private void createAddressIndex(SQLiteDatabase db) {
		// Dropping first lets this run both from onCreate and from step 3 without a duplicate-name
		// error.
		db.execSQL("DROP INDEX IF EXISTS idx_address;");
		db.execSQL("CREATE INDEX idx_address ON address (contact_id);");
	}

	private void createConversationDetailIndex(SQLiteDatabase db) {
		// The composite (user_id, timestamp) order lets one index serve lookups by user, and by
		// user and time together.
		db.execSQL("DROP INDEX IF EXISTS idx_conversation_detail;");
		db.execSQL("CREATE INDEX idx_conversation_detail ON conversation_detail (user_id ASC, timestamp ASC);");
	}

	private void createUserInfoIndex(SQLiteDatabase db) {
		// Same drop-then-create pattern as the other index helpers, so it can be rerun.
		db.execSQL("DROP INDEX IF EXISTS idx_user_info;");
		db.execSQL("CREATE INDEX idx_user_info ON user_info (address_id ASC);");
	}

	private void createChatMessageIdIndex(SQLiteDatabase db) {
		// No DROP and no IF NOT EXISTS, so this fails if the index already exists. Each of these
		// single-column index helpers is called once from onCreate and once from step 4 or 5, and
		// a database goes through only one of those paths.
		db.execSQL("CREATE INDEX idx_chat_msg_id ON chat (message_id);");
	}

	private void createLongChatMessageIdIndex(SQLiteDatabase db) {
		// Same rule as idx_chat_msg_id: created either by onCreate or by step 4, never both.
		db.execSQL("CREATE INDEX idx_long_chat_msg_id ON long_chat (message_id);");
	}

	private void createE164NumberIndex(SQLiteDatabase db) {
		// Requires the e164_number column, which is why step 5 rebuilds user_info before calling
		// this.
		db.execSQL("CREATE INDEX idx_e164_number ON user_info (e164_number);");
	}

	private void createChatNumberIndex(SQLiteDatabase db) {
		// Created by onCreate or by step 5 only, since it has no IF NOT EXISTS.
		db.execSQL("CREATE INDEX idx_chat_number ON chat (number);");
	}

	private void createLongChatNumberIndex(SQLiteDatabase db) {
		// Created by onCreate or by step 5 only.
		db.execSQL("CREATE INDEX idx_long_chat_number ON long_chat (number);");
	}

	private void createVoiceChatNumberIndex(SQLiteDatabase db) {
		// Created by onCreate or by step 5 only. voice_chat must already exist when it runs.
		db.execSQL("CREATE INDEX idx_voice_chat_number ON voice_chat (number);");
	}

    
/////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////////////////////////
////           Table Upgradation
/////////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void recreateGroupOrP2PTables(SQLiteDatabase sqLiteDatabase) {
		// Each call wipes all sms and mms rows. Steps 24 to 29 and 32 to 35 call it, so an upgrade
		// from version 23 empties both tables ten times.
		recreateSmsAndChatTables(sqLiteDatabase);
	}
	
	// Drops and recreates the sms and mms tables
	private void recreateSmsAndChatTables(SQLiteDatabase sqLiteDatabase){
		// DROP with IF EXISTS succeeds even when sms is missing, and the create helpers then build
		// the current shapes with no rows.
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS sms");
		createSmsTable(sqLiteDatabase);
		
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS mms");
		createMmsTable(sqLiteDatabase);
	}
	
	
	private SmartChatDatabaseHelper(Context context) {
		// Private, so getInstance is the only way to build a helper. The null argument selects the
		// default cursor factory.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	
	/**
	 * This method is used to get the instance of DatabaseHelper class
	 * 
	 * @param context -
	 *            context of the related activity
	 */
	
	static synchronized SmartChatDatabaseHelper getInstance(Context context) {
		// The context is used only on the first call. Later calls return the existing helper and
		// ignore their argument, even when it is a different context.
		if (instance == null){
			instance = new SmartChatDatabaseHelper(context);
		}		
		return instance;
	}
	
	/**
	*Creates tables corresponding to the SmartChat Data Contract Classes
	*/
    
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		// Builds the current schema in one pass without running any upgrade step. SQLiteOpenHelper
		// then records version 37, so no later onUpgrade runs for this database until
		// DATABASE_VERSION is raised.
		Logger.debug(DEBUG_TAG, "Enter onCreate");

		createAddressTable(sqLiteDatabase);
		createUserInfoTable(sqLiteDatabase);
		createCapabilityStatusTable(sqLiteDatabase);
		createStatusMessageTable(sqLiteDatabase);
		createGroupInfoTable(sqLiteDatabase);
		createGroupMembersTable(sqLiteDatabase);
		createConversationsTable(sqLiteDatabase);
		createConversationDetailTable(sqLiteDatabase);
		createCallTable(sqLiteDatabase);
		createSmsTable(sqLiteDatabase);
		createChatTable(sqLiteDatabase);
		createVoiceChatTable(sqLiteDatabase);
		createMmsTable(sqLiteDatabase);
		createLongChatTable(sqLiteDatabase);
		
        createDeferredMessageTable(sqLiteDatabase);
		
		// Indexes come after the tables they cover, because CREATE INDEX fails on a missing table.
		createAddressIndex(sqLiteDatabase);
		createConversationDetailIndex(sqLiteDatabase);
		createUserInfoIndex(sqLiteDatabase);
		createChatMessageIdIndex(sqLiteDatabase);
		createLongChatMessageIdIndex(sqLiteDatabase);
		createE164NumberIndex(sqLiteDatabase);
		createChatNumberIndex(sqLiteDatabase);
		createLongChatNumberIndex(sqLiteDatabase);
		createVoiceChatNumberIndex(sqLiteDatabase);
		
		// tracker must exist before its index, view and trigger are created.
		createTrackerTable(sqLiteDatabase);
        createTrackerIndex(sqLiteDatabase);
        createTrackerView(sqLiteDatabase);
        createTrackerUpdateTrigger(sqLiteDatabase);
		
		// The unique index needs social_user to exist first.
		createSocialUserTable(sqLiteDatabase);
		createSocialUserIndex(sqLiteDatabase);
		createCacheEntryTable(sqLiteDatabase);
		createGroupDeliveryStatusTable(sqLiteDatabase);
		createGroupDeliveryStatusIndex(sqLiteDatabase);
		createRememberedApTable(sqLiteDatabase);
		createRegistrationAnalyticsTrackerTable(sqLiteDatabase);
		createWifiUsageAnalyticsTrackerTable(sqLiteDatabase);
		createMsgidMappingTable(sqLiteDatabase);
		createWifiEventsTable(sqLiteDatabase);
		createMobileDataUsageAnalyticsTrackerTable(sqLiteDatabase);
		createCallsAnalyticsTrackerTable(sqLiteDatabase);
		
		// Its DROP TABLE is a no-op on a fresh database.
		createMultipartSmsTable(sqLiteDatabase);
		
		createRegcacheTable(sqLiteDatabase);
		createTerminateAppTrackerTable(sqLiteDatabase);
		createConfCallAnalyticsTrackerTable(sqLiteDatabase);
	
		// These two tables are the last ones added, at step 35 for upgrades.
		createBlockedNumberListTable(sqLiteDatabase);
		createSpamMessageListTable(sqLiteDatabase);
		
		
		Logger.debug(DEBUG_TAG, "Tables created successfully");
	}
	
	/**
	 * Runs when the stored version is above 37. No schema change happens here; the method logs and
	 * marks a recovery as pending. SQLiteOpenHelper then records version 37 over the newer schema.
	 */
	@Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debug(DEBUG_TAG, "Enter onDowngrade oldVersion: "+ oldVersion+ " newVersion: "+ newVersion);
        
        // The flag lives on AppLibBridge.appInterface, so that field must be set before the
        // database is opened on a downgrade.
        AppLibBridge.appInterface.setRecoveryPending(true);
        
        PhoneUtils.getDeviceWidth();
    }

	
	

	/**
	 * Upgrades database schema when DB ver. is upgraded
	 * 
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase,
	 *      int, int)
	 */
	
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		// Step N runs when oldVersion < N, in ascending order. Starting from version 20, for
		// example, steps 21 to 37 run and steps 2 to 20 are skipped. Steps up to 21, and step 23,
		// each run in their own transaction with a catch that sets error. Steps 22 and 24 to 37
		// have no catch, so an exception there leaves this method at once.
		Logger.debug( DEBUG_TAG, "Enter onUpgrade. oldVersion=" + oldVersion + "; newVersion=" + newVersion );
		
		// Set only by the catch blocks of the transactional steps. Every later condition tests it,
		// so one failure skips all following steps and triggers the final throw.
		boolean error = false;
		// Each local constant equals its own number. The constants name the step thresholds
		// compared against oldVersion.
		final int DB_VERSION_2 = 2;
		final int DB_VERSION_3 = 3;
		final int DB_VERSION_4 = 4;
		final int DB_VERSION_5 = 5;
		final int DB_VERSION_6 = 6;
		final int DB_VERSION_7 = 7;
		final int DB_VERSION_8 = 8;
		final int DB_VERSION_9 = 9;
		final int DB_VERSION_10 = 10;
		final int DB_VERSION_11 = 11;
		final int DB_VERSION_12 = 12;
		final int DB_VERSION_13 = 13;
		final int DB_VERSION_14 = 14;
		final int DB_VERSION_15 = 15;
		final int DB_VERSION_16 = 16;
		final int DB_VERSION_17 = 17;
		final int DB_VERSION_18 = 18;
		final int DB_VERSION_19 = 19;
		final int DB_VERSION_20 = 20;
		final int DB_VERSION_21 = 21;
		final int DB_VERSION_22 = 22;
		final int DB_VERSION_23 = 23;
		final int DB_VERSION_24 = 24;
		final int DB_VERSION_25 = 25;
		final int DB_VERSION_26 = 26;
		final int DB_VERSION_27 = 27;
		final int DB_VERSION_28 = 28;
		final int DB_VERSION_29 = 29;
		final int DB_VERSION_30 = 30;
		final int DB_VERSION_31 = 31;
		final int DB_VERSION_32 = 32;
		final int DB_VERSION_33 = 33;
		final int DB_VERSION_34 = 34;
		final int DB_VERSION_35 = 35;
		final int DB_VERSION_36 = 36;
		final int DB_VERSION_37 = 37;
			
		// beginTransaction here nests inside the transaction SQLiteOpenHelper opens around
		// onUpgrade. Ending a nested transaction without setTransactionSuccessful rolls back the
		// step's statements.
		if ( oldVersion < DB_VERSION_2 )
		{
			// If any rebuild below throws, setTransactionSuccessful is skipped, and endTransaction
			// in the finally block rolls back all five tables together.
			sqLiteDatabase.beginTransaction();
			
			try
			{
				alterGroupInfoTable(sqLiteDatabase);
				alterGroupMembersTable(sqLiteDatabase);
				alterChatTable(sqLiteDatabase);	
				alterVoiceChatTable(sqLiteDatabase);
				alterLongChatTable(sqLiteDatabase);
				
				sqLiteDatabase.setTransactionSuccessful();
				Logger.debug( DEBUG_TAG, "Upgrade to DB version: " + DB_VERSION_2 + " successful!" );
			}
			catch( Throwable t )
			{
				// Catching Throwable also traps Errors. The step is logged and marked failed
				// instead of propagating, and the final check turns it into an exception.
				error = true;
				Logger.error( DEBUG_TAG, t.getMessage() + t );
			}
			finally
			{
				sqLiteDatabase.endTransaction();
			}
		}
		
		// Step 3 adds indexes on address, conversation_detail and user_info. These helpers drop
		// first, so they succeed even if the indexes exist.
		if( ( oldVersion < DB_VERSION_3 ) && error == false)
		{
			sqLiteDatabase.beginTransaction();
		
			try
			{
				createAddressIndex(sqLiteDatabase);
				createConversationDetailIndex(sqLiteDatabase);
				createUserInfoIndex(sqLiteDatabase);
				
				sqLiteDatabase.setTransactionSuccessful();
				Logger.debug( DEBUG_TAG, "Upgrade to DB version: " + DB_VERSION_3 + " successful!" );
			}
			catch( Throwable t )
			{
				error = true;
				Logger.error( DEBUG_TAG, t.getMessage() + t );
			}
			finally
			{
				sqLiteDatabase.endTransaction();
			}
		}
		
		// Step 4 adds the message_id indexes on chat and long_chat.
		if( ( oldVersion < DB_VERSION_4 ) && ( error == false ) )
		{
			sqLiteDatabase.beginTransaction();
		
			try
			{
				createChatMessageIdIndex(sqLiteDatabase);
				createLongChatMessageIdIndex(sqLiteDatabase);
				
				sqLiteDatabase.setTransactionSuccessful();
				Logger.debug( DEBUG_TAG, "Upgrade to DB version: " + DB_VERSION_4 + " successful!" );
			}
			catch( Throwable t )
			{
				error = true;
				Logger.error( DEBUG_TAG, t.getMessage() + t );
			}
			finally
			{
				sqLiteDatabase.endTransaction();
			}
		}
		
		
		// alterUserInfoTable must run before createE164NumberIndex, because the index needs the
		// e164_number column that the rebuild adds.
		if( ( oldVersion < DB_VERSION_5 ) && ( error == false ) )
		{
			sqLiteDatabase.beginTransaction();
		
			try
			{
				alterUserInfoTable(sqLiteDatabase);
				createE164NumberIndex(sqLiteDatabase);
				createChatNumberIndex(sqLiteDatabase);
				createLongChatNumberIndex(sqLiteDatabase);
				createVoiceChatNumberIndex(sqLiteDatabase);
				
				sqLiteDatabase.setTransactionSuccessful();
				Logger.debug( DEBUG_TAG, "Upgrade to DB version: " + DB_VERSION_5 + " successful!" );
			}
			catch( Throwable t )
			{
				error = true;
				Logger.error( DEBUG_TAG, t.getMessage() + t );
			}
			finally
			{
				sqLiteDatabase.endTransaction();
			}
		}
		
		// Step 6 creates deferred_message if absent.
		if( ( oldVersion < DB_VERSION_6 ) && ( error == false ) )
		{
			sqLiteDatabase.beginTransaction();
		
			try
			{
				createDeferredMessageTable(sqLiteDatabase);
				
				sqLiteDatabase.setTransactionSuccessful();
				Logger.debug( DEBUG_TAG, "Upgrade to DB version: " + DB_VERSION_6 + " successful!" );
			}
			catch( Throwable t )
			{
				error = true;
				Logger.error( DEBUG_TAG, t.getMessage() + t );
			}
			finally
			{
				sqLiteDatabase.endTransaction();
			}
		}
		
		// The e164_number column exists from step 5. saveE164NumbersToUserInfo catches its own
		// exceptions, so a failure inside it leaves error false and group_info still gets rebuilt.
		if( ( oldVersion < DB_VERSION_7 ) && ( error == false ) )
		{
			sqLiteDatabase.beginTransaction();
		
			try
			{
				saveE164NumbersToUserInfo(sqLiteDatabase);
				alterGroupInfoTableForVersion7(sqLiteDatabase);
				
				sqLiteDatabase.setTransactionSuccessful();
				Logger.debug( DEBUG_TAG, "Upgrade to DB version: " + DB_VERSION_7 + " successful!" );
			}
			catch( Throwable t )
			{
				error = true;
				Logger.error( DEBUG_TAG, t.getMessage() + t );
			}
			finally
			{
				sqLiteDatabase.endTransaction();
			}
		}

		// Step 8 creates tracker before its index, view and trigger, the same order onCreate uses.
		if( ( oldVersion < DB_VERSION_8 ) && ( error == false ) )
		{
			sqLiteDatabase.beginTransaction();
		
			try
			{
				createTrackerTable(sqLiteDatabase);
				createTrackerIndex(sqLiteDatabase);
				createTrackerView(sqLiteDatabase);
				createTrackerUpdateTrigger(sqLiteDatabase);
				
				sqLiteDatabase.setTransactionSuccessful();
				Logger.debug( DEBUG_TAG, "Upgrade to DB version: " + DB_VERSION_8 + " successful!" );
			}
			catch( Throwable t )
			{
				error = true;
				Logger.error( DEBUG_TAG, t.getMessage() + t );
			}
			finally
			{
				sqLiteDatabase.endTransaction();
			}
		}
		
		// Step 9 adds timestamp_local to conversation_detail, chat and long_chat. Each helper
		// drops temp before the next one renames a table to that name.
		if( ( oldVersion < DB_VERSION_9 ) && ( error == false ) )
		{
			sqLiteDatabase.beginTransaction();
		
			try
			{
				alterConversationDetailForVersion9(sqLiteDatabase);
				alterChatTableForVersion9(sqLiteDatabase);
				alterLongChatTableForVersion9(sqLiteDatabase);
				
				sqLiteDatabase.setTransactionSuccessful();
				Logger.debug( DEBUG_TAG, "Upgrade to DB version: " + DB_VERSION_9 + " successful!" );
			}
			catch( Throwable t )
			{
				error = true;
				Logger.error( DEBUG_TAG, t.getMessage() + t );
			}
			finally
			{
				sqLiteDatabase.endTransaction();
			}
		}
		
		if( ( oldVersion < DB_VERSION_10 ) && ( error == false ) )
		{
			sqLiteDatabase.beginTransaction();
		
			try
			{
				// This rebuilds group_info a second time. _id, group_name, is_favorite, _data,
				// _conversationid and _conferenceid are copied, and _contributionid starts NULL.
				alterGroupInfoTableForVersion14(sqLiteDatabase);
				
				sqLiteDatabase.setTransactionSuccessful();
				Logger.debug( DEBUG_TAG, "Upgrade to DB version: " + DB_VERSION_10 + " successful!" );
			}
			catch( Throwable t )
			{
				error = true;
				Logger.error( DEBUG_TAG, t.getMessage() + t );
			}
			finally
			{
				sqLiteDatabase.endTransaction();
			}
		}
		
		// Step 11 copies timestamp_local into both timestamp columns of all three tables. Step 12
		// relies on timestamp_local still existing afterwards.
		if( ( oldVersion < DB_VERSION_11 ) && ( error == false ) )
		{
			sqLiteDatabase.beginTransaction();
		
			try
			{
				alterConversationDetailForVersion11Local(sqLiteDatabase);
				alterChatTableForVersion11Local(sqLiteDatabase);
				alterLongChatTableForVersion11(sqLiteDatabase);
				
				sqLiteDatabase.setTransactionSuccessful();
				Logger.debug( DEBUG_TAG, "Upgrade to DB version: " + DB_VERSION_11 + " successful!" );
			}
			catch( Throwable t )
			{
				error = true;
				Logger.error( DEBUG_TAG, t.getMessage() + t );
			}
			finally
			{
				sqLiteDatabase.endTransaction();
			}
		}
			
		// Step 12 removes timestamp_local from all three tables. chat and long_chat gain
		// timestamp_network, while conversation_detail keeps a single timestamp column.
		if( ( oldVersion < DB_VERSION_12 ) && ( error == false ) )
		{
			sqLiteDatabase.beginTransaction();
		
			try
			{
				alterConversationDetailForVersion11Network(sqLiteDatabase);
				alterChatTableForVersion11Network(sqLiteDatabase);
				alterLongChatTableForVersion12(sqLiteDatabase);
				
				sqLiteDatabase.setTransactionSuccessful();
				Logger.debug( DEBUG_TAG, "Upgrade to DB version: " + DB_VERSION_12 + " successful!" );
			}
			catch( Throwable t )
			{
				error = true;
				Logger.error( DEBUG_TAG, t.getMessage() + t );
			}
			finally
			{
				sqLiteDatabase.endTransaction();
			}
		}
	
		// Step 13 creates social_user if absent, then drops and recreates its unique index.
		if( ( oldVersion < DB_VERSION_13 ) && ( error == false ) )
		{
			sqLiteDatabase.beginTransaction();
		
			try
			{
				createSocialUserTable(sqLiteDatabase);
				createSocialUserIndex(sqLiteDatabase);
				sqLiteDatabase.setTransactionSuccessful();
				Logger.debug( DEBUG_TAG, "Upgrade to DB version: " + DB_VERSION_13 + " successful!" );
			}
			catch( Throwable t )
			{
				error = true;
				Logger.error( DEBUG_TAG, t.getMessage() + t );
			}
			finally
			{
				sqLiteDatabase.endTransaction();
			}
		}
		
		// Step 14 rebuilds group_info into the version 14 shape again. When step 10 ran in the
		// same upgrade, the table already has that column list.
		if( ( oldVersion < DB_VERSION_14 ) && ( error == false ) )
		{
			sqLiteDatabase.beginTransaction();
		
			try
			{
				alterGroupInfoTableForVersion14(sqLiteDatabase);
				
				sqLiteDatabase.setTransactionSuccessful();
				Logger.debug( DEBUG_TAG, "Upgrade to DB version: " + DB_VERSION_14 + " successful!" );
			}
			catch( Throwable t )
			{
				error = true;
				Logger.error( DEBUG_TAG, t.getMessage() + t );
			}
			finally
			{
				sqLiteDatabase.endTransaction();
			}
		}
		
		// Clearing long_chat text and deleting conversations with non-positive timestamps share
		// one transaction, so a failure rolls both back.
		if( ( oldVersion < DB_VERSION_15 ) && ( error == false  ) )
		{
			sqLiteDatabase.beginTransaction();
		
			try
			{
				setLongChatMessageAsBlank(sqLiteDatabase);
				deleteConversationForInvalidTimestamp(sqLiteDatabase);
				
				sqLiteDatabase.setTransactionSuccessful();
				Logger.debug( DEBUG_TAG, "Upgrade to DB version: " + DB_VERSION_15 + " successful!" );
			}
			catch( Throwable t )
			{
				error = true;
				Logger.error( DEBUG_TAG, t.getMessage() + t );
			}
			finally
			{
				sqLiteDatabase.endTransaction();
			}
		}
		
		// Step 16 creates group_delivery_status and its message_id index.
		if( ( oldVersion < DB_VERSION_16 ) && ( error == false  ) )
		{
			sqLiteDatabase.beginTransaction();
		
			try
			{
				createGroupDeliveryStatusTable( sqLiteDatabase );
				createGroupDeliveryStatusIndex( sqLiteDatabase);
				sqLiteDatabase.setTransactionSuccessful();
				Logger.debug( DEBUG_TAG, "Upgrade to DB version: " + DB_VERSION_16 + " successful!" );
			}
			catch( Throwable t )
			{
				error = true;
				Logger.error( DEBUG_TAG, t.getMessage() + t );
			}
			finally
			{
				sqLiteDatabase.endTransaction();
			}
		}
		
		// Step 17 rebuilds user_info to add is_rcs_user.
		if( ( oldVersion < DB_VERSION_17 ) && ( error == false ) )
        {
            sqLiteDatabase.beginTransaction();
        
            try
            {
                alterUserInfoTableForVersion17( sqLiteDatabase );
                
                sqLiteDatabase.setTransactionSuccessful();
                Logger.debug( DEBUG_TAG, "Upgrade to DB version: " + DB_VERSION_17 + " successful!" );
            }
            catch( Throwable t )
            {
                error = true;
                Logger.error( DEBUG_TAG, t.getMessage() + t );
            }
            finally
            {
                sqLiteDatabase.endTransaction();
            }
        }
		
		// Step 18 rebuilds social_user and recreates its unique index, then creates cache_entry if
		// absent.
		if( ( oldVersion < DB_VERSION_18 ) && ( error == false ) )
		{
			sqLiteDatabase.beginTransaction();
		
			try
			{
				alterSocialUserTableForVersion18( sqLiteDatabase );
				createCacheEntryTable( sqLiteDatabase );
				
				sqLiteDatabase.setTransactionSuccessful();
				Logger.debug( DEBUG_TAG, "Upgrade to DB version: " + DB_VERSION_18 + " successful!" );
			}
			catch( Throwable t )
			{
				error = true;
				Logger.error( DEBUG_TAG, t.getMessage() + t );
			}
			finally
			{
				sqLiteDatabase.endTransaction();
			}
		}
		
		// createRememberedApTable throws if the table exists, which marks this whole step as
		// failed and rolls back the voice_chat rebuild too.
		if( ( oldVersion < DB_VERSION_19 ) && ( error == false ) )
		{
			sqLiteDatabase.beginTransaction();
		
			try
			{
				createRememberedApTable(sqLiteDatabase);
				alterVoiceChatTableForVersion19(sqLiteDatabase);
				
				sqLiteDatabase.setTransactionSuccessful();
				Logger.debug( DEBUG_TAG, "Upgrade to DB version: " + DB_VERSION_19 + " successful!" );
			}
			catch( Throwable t )
			{
				error = true;
				Logger.error( DEBUG_TAG, t.getMessage() + t );
			}
			finally
			{
				sqLiteDatabase.endTransaction();
			}
		}
		
		// Step 20 rebuilds sms and call in one transaction.
		if( ( oldVersion < DB_VERSION_20 ) && ( error == false ) )
		{
			sqLiteDatabase.beginTransaction();

			try
			{
				alterSmsTableForVersion20(sqLiteDatabase);
				alterCallTableForVersion20(sqLiteDatabase);
				sqLiteDatabase.setTransactionSuccessful();
				Logger.debug( DEBUG_TAG, "Upgrade to DB version: " + DB_VERSION_20 + " successful!" );
			}
			catch( Throwable t )
			{
				error = true;
				Logger.error( DEBUG_TAG, t.getMessage() + t );
			}
			finally
			{
				sqLiteDatabase.endTransaction();
			}
	}

     // Step 21 rebuilds mms only.
     if( ( oldVersion < DB_VERSION_21 ) && ( error == false ) )
        {
            sqLiteDatabase.beginTransaction();

            try
            {
                alterMmsTableForVersion21(sqLiteDatabase);
                sqLiteDatabase.setTransactionSuccessful();
                Logger.debug( DEBUG_TAG, "Upgrade to DB version: " + DB_VERSION_21 + " successful!" );
            }
            catch( Throwable t )
            {
                error = true;
                Logger.error( DEBUG_TAG, t.getMessage() + t );
            }
            finally
            {
                sqLiteDatabase.endTransaction();
            }
    }
	 // Step 22 issues no SQL and opens no transaction. It writes two integer preferences with
	 // defaults taken from NgnConfig through the SmartChatEngine singleton, which must be
	 // available at this point. An exception here is not caught and propagates out of onUpgrade.
	 if( ( oldVersion < DB_VERSION_22 ) && ( error == false ) )
     {
		 Logger.debug(DEBUG_TAG, "Enter On Upgrade DbVersion_22");
         Preferences preferences=SmartChatEngine.getInstance().getPreferences();   
         preferences.putInt("configAcs_THRESHOLD_ROVEIN_CONFIG_SETTINGS", NgnConfig.DEFAULT_THRESHOLD_ROVEIN_CONFIG_SETTINGS);
         preferences.putInt("configAcs_THRESHOLD_ROVEOUT_CONFIG_SETTINGS", NgnConfig.DEFAULT_THRESHOLD_ROVEOUT_CONFIG_SETTINGS);
         Logger.debug(DEBUG_TAG, "Upgrade to DB version: " + DB_VERSION_22 + " successful!");
     }
	 // Step 23 rebuilds mms, sms and group_info, empties msgid_mapping, and creates the
	 // registration and Wi-Fi analytics tables if absent, all in one transaction.
	 if( ( oldVersion < DB_VERSION_23 ) && ( error == false ) ){
		    sqLiteDatabase.beginTransaction();
		 	try{
		 		alterMmsTableForVersion23(sqLiteDatabase);
		 		alterSmsTableForVersion23(sqLiteDatabase);
		 		alterGroupInfoTableForVersion23(sqLiteDatabase);
		 		alterSmsMessageIdMappingTable(sqLiteDatabase);
		 		createRegistrationAnalyticsTrackerTable(sqLiteDatabase);
				createWifiUsageAnalyticsTrackerTable(sqLiteDatabase);
		 		
				sqLiteDatabase.setTransactionSuccessful();
				Logger.debug( DEBUG_TAG, "Upgrade to DB version: " + DB_VERSION_23 + " successful!" );
			}
			catch( Throwable t ){
				error = true;
				Logger.error( DEBUG_TAG, t.getMessage() + t );
			}
			finally{
				sqLiteDatabase.endTransaction();
			}
  }
	 
	 // From here on, steps run outside their own transaction and without a catch, so error can no
	 // longer change. A failing statement throws straight out of onUpgrade.
	 if( ( oldVersion < DB_VERSION_24 ) && ( error == false ) ){
		 Logger.debug( DEBUG_TAG, "upgrading to DB_VERSION_24" );
	     recreateGroupOrP2PTables(sqLiteDatabase);
	     alterSmsMessageIdMappingTable(sqLiteDatabase);       
	     createWifiEventsTable(sqLiteDatabase);
	     // Steps 24 onward advance oldVersion as they finish. After the last step it holds 37,
	     // which lets the final check pass.
	     oldVersion=DB_VERSION_24;
	 }
	 
	 // Runs the same resets as step 24, plus three table creations. createMultipartSmsTable drops
	 // multipartsms first, so the table is emptied too.
	 if( ( oldVersion < DB_VERSION_25 ) && ( error == false ) ){
	     Logger.debug( DEBUG_TAG, "upgrading to DB_VERSION_25" );
	     recreateGroupOrP2PTables(sqLiteDatabase);
	     alterSmsMessageIdMappingTable(sqLiteDatabase);
	     createCallsAnalyticsTrackerTable(sqLiteDatabase);
	     createMobileDataUsageAnalyticsTrackerTable(sqLiteDatabase);
	     createMultipartSmsTable(sqLiteDatabase);
	     oldVersion=DB_VERSION_25;
	}
	 
	 
	 // Steps 26 and 27 run the same sequence. The second run wipes sms, mms, msgid_mapping,
	 // callsAnalyticsTracker and multipartsms again, and its
	 // createMobileDataUsageAnalyticsTrackerTable call does nothing because of IF NOT EXISTS.
	 if( ( oldVersion < DB_VERSION_26 ) && ( error == false ) ){
	     Logger.debug(DEBUG_TAG , "upgrading to DB_VERSION_26");
	     recreateGroupOrP2PTables(sqLiteDatabase);
	     alterSmsMessageIdMappingTable(sqLiteDatabase);        
	     alterCallAnalyticsTable(sqLiteDatabase);
	     createMobileDataUsageAnalyticsTrackerTable(sqLiteDatabase);
	     createMultipartSmsTable(sqLiteDatabase);
	     oldVersion=DB_VERSION_26;
	 }
	 
	 // Same calls as step 26. Starting from version 25, both steps run back to back.
	 if( ( oldVersion < DB_VERSION_27 ) && ( error == false ) ){
	     Logger.debug(DEBUG_TAG , "upgrading to DB_VERSION_27");
	     recreateGroupOrP2PTables(sqLiteDatabase);
	     alterSmsMessageIdMappingTable(sqLiteDatabase);        
	     alterCallAnalyticsTable(sqLiteDatabase);
	     createMobileDataUsageAnalyticsTrackerTable(sqLiteDatabase);
	     createMultipartSmsTable(sqLiteDatabase);
	     oldVersion=DB_VERSION_27;
	 }
	 
	 
	 // Step 28 resets sms and mms, msgid_mapping, and both registration and call analytics tables.
	 if( ( oldVersion < DB_VERSION_28 ) && ( error == false ) ){
	     Logger.debug( DEBUG_TAG, "upgrading to DB_VERSION_28" );
	     recreateGroupOrP2PTables(sqLiteDatabase);
	     alterSmsMessageIdMappingTable(sqLiteDatabase);
	     alterRegistrationAnalyticsTable(sqLiteDatabase);
	     alterCallAnalyticsTable(sqLiteDatabase);
	     oldVersion=DB_VERSION_28;
	 }
	 
	 
	 // Same resets as step 28, plus regcache created if absent.
	 if( ( oldVersion < DB_VERSION_29 ) && ( error == false ) ){
	         Logger.debug( DEBUG_TAG, "upgrading to DB_VERSION_29" );
	         recreateGroupOrP2PTables(sqLiteDatabase);
	         alterSmsMessageIdMappingTable(sqLiteDatabase);
             alterRegistrationAnalyticsTable(sqLiteDatabase);
	         alterCallAnalyticsTable(sqLiteDatabase);        
	         createRegcacheTable(sqLiteDatabase);
	         
	         oldVersion=DB_VERSION_29;
	 }
	 
	 // Step 30 only creates terminateAppTracker if absent.
	 if( ( oldVersion < DB_VERSION_30 ) && ( error == false ) ){
	         Logger.debug(DEBUG_TAG , "upgrading to DB_VERSION_30");
	         
	         createTerminateAppTrackerTable(sqLiteDatabase);
	         
	         oldVersion=DB_VERSION_30;
	 }
	 
	 // Step 31 drops and recreates callsAnalyticsTracker, discarding its rows.
	 if( ( oldVersion < DB_VERSION_31 ) && ( error == false ) ){
         Logger.debug(DEBUG_TAG , "upgrading to DB_VERSION_31");
         
         alterCallAnalyticsTable(sqLiteDatabase);
         
         oldVersion=DB_VERSION_31;
	 }
     
        // Step 32 resets sms and mms and empties multipartsms.
        if( ( oldVersion < DB_VERSION_32 ) && ( error == false ) ){
         Logger.debug(DEBUG_TAG , "upgrading to DB_VERSION_32");
         
         recreateGroupOrP2PTables(sqLiteDatabase);
         createMultipartSmsTable(sqLiteDatabase);
         
         oldVersion=DB_VERSION_32;
	}

        // Step 33 resets sms and mms and creates confCallAnalyticsTracker if absent.
        if( ( oldVersion < DB_VERSION_33 ) && ( error == false ) ){
            Logger.debug(DEBUG_TAG , "upgrading to DB_VERSION_33");
         
            recreateGroupOrP2PTables(sqLiteDatabase);
            
            createConfCallAnalyticsTrackerTable(sqLiteDatabase);
            oldVersion=DB_VERSION_33;
        }
        
        // Step 34 resets sms and mms and rebuilds confCallAnalyticsTracker empty.
        if( ( oldVersion < DB_VERSION_34 ) && ( error == false ) ){
            Logger.debug(DEBUG_TAG , "upgrading to DB_VERSION_34");
            
            recreateGroupOrP2PTables(sqLiteDatabase);
            
            alterConfCallAnalyticsTable(sqLiteDatabase);
            oldVersion=DB_VERSION_34;
        }
        
        // Step 35 resets sms and mms and adds the blocked-number and spam-message tables.
        if( ( oldVersion < DB_VERSION_35 ) && ( error == false ) ){
            Logger.debug(DEBUG_TAG , "upgrading to DB_VERSION_35");
            
            recreateGroupOrP2PTables(sqLiteDatabase);
            
            createBlockedNumberListTable(sqLiteDatabase);
            
            createSpamMessageListTable(sqLiteDatabase);
            
            oldVersion=DB_VERSION_35;
        }
		// Step 36 moves oldVersion to 36 only after the UiUtils call returns normally.
		if( ( oldVersion < DB_VERSION_36 ) && ( error == false ) )
         {
		   Logger.debug(DEBUG_TAG , "upgrading to DB_VERSION_36");    
		   // No table changes in this step. It only calls UiUtils.removeSchemeFromActivationUrl.
		   UiUtils.removeSchemeFromActivationUrl();
			oldVersion=DB_VERSION_36;
         }
		 // Step 37 is the last step; after it, oldVersion equals DATABASE_VERSION.
		 if( ( oldVersion < DB_VERSION_37 ) && ( error == false ) )
		 {
			Logger.debug(DEBUG_TAG , "upgrading to DB_VERSION_37");    
			// No table changes in this step. It only calls UiUtils.updateActivationAddresses.
			UiUtils.updateActivationAddresses();
		    oldVersion=DB_VERSION_37;
		 }
		// The check is reached with error true after any caught failure. For example, if step 9
		// fails, steps 10 to 37 are skipped and oldVersion keeps its starting value. The throw
		// leaves onUpgrade before SQLiteOpenHelper records the new version, so the next open
		// starts again from the same stored version.
		if( oldVersion < DB_VERSION_37 || error ){
			PhoneUtils.getDeviceWidth();
			throw new RuntimeException("DB upgrade failed.");
		}
	 
		// Logs the final value of oldVersion, which is 37 on this path.
		Logger.debug( DEBUG_TAG, "Exit onUpgrade. DB version: " + oldVersion );
	}
	
    private String toE164Number(String input) {
        // All conversion is delegated to PhoneUtils.getE164Number. This method only forwards the
        // number and returns the result.
        return PhoneUtils.getE164Number(input);
    }

	/**
	 * This method will save the E164Number of smart chat contacts to user_info table.
	 * @param db
	 */
	public void saveE164NumbersToUserInfo(SQLiteDatabase db) {
	
		// Step 7 calls this on the database it is upgrading, inside that step's transaction. The
		// method selects user_info rows whose e164_number is NULL, converts each row's number and
		// writes the result back by _id. Rows already holding a value are skipped, so a rerun
		// converts only what remains.
		Logger.debug(DEBUG_TAG, "Enter saveE164NumbersToUserInfo");
		
		// Only the two columns needed are read: the raw number to convert and _id to target the
		// update.
		String userInfoTableColumns[] = {"number", "_id"};
		Cursor cursor = null;
		
		try {
			cursor = db.query(false, "user_info", userInfoTableColumns,
				"e164_number IS NULL", null, null, null, null, null);
			
			// A null cursor ends the method with nothing updated.
			if (cursor == null) {
				return;
			}
			
			// Column positions are looked up once, before the loop, and reused for every row.
			int number_idx = cursor.getColumnIndex("number");
			int id_idx = cursor.getColumnIndex("_id");
			
			if (cursor.getCount() > 0) {
				// moveToNext starts from the position before the first row, so the loop visits
				// every selected row once and stops after the last.
				while (cursor.moveToNext()){
					//getting user full number from db and converting it, and setting the converted number. 
					String number = cursor.getString(number_idx);
					int id = cursor.getInt(id_idx);
					String e164Number = toE164Number(number);
					ContentValues values = new ContentValues();
					values.put("e164_number", e164Number);
					// Updates one row at a time through a bound parameter built from the int _id.
					// For example, _id 42 becomes the argument "42".
					db.update("user_info", values, "_id = ?", new String[]{""+id});
				}		
			}
		} catch (Exception e) {
			// Any exception is logged and swallowed. Rows updated before the failure keep their
			// new values inside the step's transaction, and the caller is not told.
			Logger.error(DEBUG_TAG, e.toString());
	        } finally {
	            // The cursor is closed whether the loop finished, returned early or threw.
	            if (cursor != null) {
	                cursor.close(); 
	            }
	   }
	}
	
	/**
	 * Sets the instance to null.
	 */
	public static void resetInstance(){
		// Only the static reference is cleared; this method does not call close on the old helper.
		// The next getInstance builds a new helper from the context it is given.
		Logger.debug(DEBUG_TAG, "Enter resetInstance");
		instance = null;
	}

}
