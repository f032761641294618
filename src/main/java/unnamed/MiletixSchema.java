package unnamed;

import android.database.sqlite.SQLiteDatabase;

/**
 * Creates and drops the app's SQLite tables. Rows reference each other by uri or user id, not by
 * foreign keys.
 */
public class MiletixSchema extends DatabaseSchema {
	
	/** Helper method to create a new version of the database *********************************/
	@Override
	public void onCreate(SQLiteDatabase db) {
		super.onCreate(db);
		
		/* The questions table contains the text, choices, hint, solution and category of
		 * a question, along with the uri of its passage.
		 */
		db.execSQL("DROP TABLE IF EXISTS questions");
		// q_uri is unique, and other tables refer to questions by this uri, not by q_id. Timestamp
		// columns default to the insert time in UTC.
		db.execSQL("CREATE TABLE questions (" +
			"q_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
			"q_uri TEXT UNIQUE, " + 
			"q_passage_uri TEXT, " +
			"q_type TEXT, " +
			"q_json TEXT, " +
			"q_class_name TEXT, " +
			"q_question_text TEXT, " + 
			"q_choice_a TEXT, " +
			"q_choice_b TEXT, " +
			"q_choice_c TEXT, " +
			"q_choice_d TEXT, " +
			"q_choice_e TEXT, " +
			"q_hint TEXT, " +
			"q_solution TEXT, " +
			"q_correct INTEGER, " +
			"q_learning_category TEXT, " +
			"q_cleaned_question TEXT, " +
			"q_timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP );");
		
		// The passages table stores the text and intro of passages
		db.execSQL("DROP TABLE IF EXISTS passages");
		db.execSQL("CREATE TABLE passages (" +
			"p_id INTEGER PRIMARY KEY AUTOINCREMENT, " +  
			"p_uri TEXT UNIQUE, " +
			"p_passage_text TEXT, " +
			"p_passage_intro TEXT, " +
			"p_timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP );");
		
		/* The chapters table contains the section, title, type and question counts of
		 * a chapter
		 */
		db.execSQL("DROP TABLE IF EXISTS chapters");
		db.execSQL("CREATE TABLE chapters (" +
			"c_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"c_uri TEXT UNIQUE, " + 
			"c_uuid TEXT, " +
			"c_section INTEGER, " +
			"c_title TEXT, " +
			"c_type INTEGER, " +
			"c_required_question_count INTEGER, " +
			"c_total_questions INTEGER, " +
			"c_timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP );");
		
		/* The chapter_questions table maps chapters and questions between 1 Chapter object
		 * and N (1..*) Question objects
		 */
		db.execSQL("DROP TABLE IF EXISTS chapter_questions");
		// cq_question_uri is unique, so a question belongs to at most one chapter. cq_position
		// orders questions within their chapter.
		db.execSQL("CREATE TABLE chapter_questions (" +
			"cq_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"cq_chapter_uri TEXT, " +
			"cq_question_uri TEXT UNIQUE, " +
			"cq_position INTEGER, " + 
			"cq_timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP );");
		
		// The answers table contains the user's response and interactions with a
		// question taken from the questions table
		db.execSQL("DROP TABLE IF EXISTS answers");
		// There is no unique key here, so several answers can exist for the same user and
		// question.
		db.execSQL("CREATE TABLE answers (" +
			"a_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"a_user_id INTEGER, " +
			"a_question_uri TEXT, " +
			"a_uuid TEXT, " +
			"a_state_choice_a INTEGER, " +
			"a_state_choice_b INTEGER, " +
			"a_state_choice_c INTEGER, " +
			"a_state_choice_d INTEGER, " +
			"a_state_choice_e INTEGER, " +
			"a_date_started INTEGER, " +
			"a_date_finished INTEGER, " +
			"a_duration INTEGER, " +
			"a_response_state INTEGER, " +
			"a_used_hint INTEGER, " +
			"a_used_pedagogy INTEGER, " +
			"a_position INTEGER, " +
			"a_is_favorite INTEGER, " +
			"a_is_submitted INTEGER, " +
			"a_timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP );");
		
		// The users table contains information about user accounts
		db.execSQL("DROP TABLE IF EXISTS users");
		// u_username is unique, which lets UserRecord.load(String) find one row per customer id.
		db.execSQL("CREATE TABLE users (" +
			"u_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"u_username TEXT UNIQUE, " +
			"u_api_key TEXT, " +
			"u_email TEXT, " +
			"u_first_name TEXT, " +
			"u_last_name TEXT, " +
			"u_avatar TEXT, " +
			"u_hometown TEXT, " +
			"u_high_school TEXT, " +
			"u_zip_code TEXT, " +
			"u_gender INTEGER, " +
			"u_grade INTEGER, " +
			"u_gpa TEXT, " +
			"u_family_income INTEGER, " + 
			"u_sat_test_date TEXT, " +
			"u_timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP );");
		
		/* The scores table contains the user's scores, one row per user id
		 */
		db.execSQL("DROP TABLE IF EXISTS scores");
		// s_user_id is unique, so a second insert for the same user conflicts instead of adding a
		// row.
		db.execSQL("CREATE TABLE scores (" +
			"s_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"s_user_id INTEGER UNIQUE, " +
			"s_cr_score INTEGER, " +
			"s_math_score INTEGER, " +
			"s_vocab_score INTEGER, " +
			"s_writing_score INTEGER, " +
			"s_sat_score INTEGER, " +
			"s_timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP );");
		
		/* The user_chapters table contains information about a Chapter quiz that a User
		 * completed (or was taking)
		 */
		db.execSQL("DROP TABLE IF EXISTS user_chapters");
		db.execSQL("CREATE TABLE user_chapters (" +
			"uc_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"uc_user_id INTEGER, " +
			"uc_chapter_id INTEGER, " +
			"uc_date_started INTEGER, " +
			"uc_date_finished INTEGER, " +
			"uc_duration INTEGER, " +
			"uc_is_timed INTEGER, " +
			"uc_timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP );");
		
	}
	
	
	/** Helper method to upgrade from an older version of the database ************************/
	@Override
	public void onUpgrade(SQLiteDatabase db) {
		// Upgrading drops all eight tables, so every locally stored answer, user and score is
		// lost.
		super.onUpgrade(db);
		db.execSQL("DROP TABLE IF EXISTS questions");
		db.execSQL("DROP TABLE IF EXISTS passages");
		db.execSQL("DROP TABLE IF EXISTS answers");
		db.execSQL("DROP TABLE IF EXISTS users");
		db.execSQL("DROP TABLE IF EXISTS scores");
		db.execSQL("DROP TABLE IF EXISTS chapters");
		db.execSQL("DROP TABLE IF EXISTS chapter_questions");
		db.execSQL("DROP TABLE IF EXISTS user_chapters");
	}
}
