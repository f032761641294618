/*
 * Renders one multiple-choice question into a WebView as HTML built from asset templates, and
 * keeps the page's UI state and the learner's answer in step with an AnswerRecord. A subclass
 * supplies the WebView through setWebView and the record through renderQuestion. renderQuestion
 * picks an HTML builder by the question's class name, fills the template placeholders and hands
 * the result to displayHTML. When the page finishes loading, QuestionWebViewClient replays the
 * stored panel flags and choice states into it through javascript: URLs, and the
 * JavascriptInterface methods write the page's changes back. Panel flags, the HTML and calculator
 * visibility are carried across activity recreation in the saved-instance Bundle.
 */
package com.miletix.satprep;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unnamed.CalculatorShowRunnable;

/**
 * Abstract base for question screens. Nothing is shown until a subclass has passed a non-null
 * WebView to setWebView, because displayHTML skips loading while webView is null.
 */
public abstract class QuestionActivity extends MiletixActivity implements CalculatorFragment.CalculatorEventListener {
	
	/**
	 * Intent extra key read in onCreate. Its value must be a serializable QuestionRecord.Type, and
	 * only MATH sets up the calculator fragment.
	 */
	public static final String EXTRA_QUESTION_TYPE = "extra_question_type";
	/**
	 * Asset template names passed to App.loadTemplate. Each template must contain the $...$
	 * placeholders that its matching build method replaces.
	 */
	protected static final String HTML_TEMPLATE_SENTENCE_CORRECTION_QUESTION = "sentence-correction-question.html";
	protected static final String HTML_TEMPLATE_PARAGRAPH_CORRECTION_QUESTION = "paragraph-correction-question.html";
	protected static final String HTML_TEMPLATE_WRITING_ERRORID_QUESTION = "error-id-question.html";
	protected static final String HTML_TEMPLATE_SENTENCE_COMPLETION_QUESTION = "sentence-completion-question.html";
	protected static final String HTML_TEMPLATE_CRITICAL_READING_QUESTION = "critical-reading-question.html";
	protected static final String HTML_TEMPLATE_MATH_MULTIPLE_CHOICE_QUESTION = "math-question.html";
	
	private QuestionRecord.Type questionType;
	/**
	 * Last HTML handed to displayHTML. It is kept so the no-argument displayHTML can reload it and
	 * so it can be saved across recreation.
	 */
	private String html;
	
	/**
	 * Record being shown. The JavascriptInterface setters below use it directly, so it must be set
	 * before the page can call them.
	 */
	AnswerRecord answer;
	/**
	 * These four flags mirror which panels are open in the page. renderQuestion clears them, and
	 * QuestionWebViewClient pushes them back into the page through initState.
	 */
	boolean hintOpen = false;
	boolean solutionOpen = false;
	boolean passageOpen = false;
	boolean formulasOpen = false;
	WebView webView;
	/**
	 * Opaque string the page hands over through setPedagogyVars. It is kept across recreation and
	 * reset to null when a new question renders.
	 */
	private String pedagogyVars;
	/**
	 * Starts true and is otherwise only overwritten from the saved Bundle; nothing in this class
	 * changes it.
	 */
	private boolean pedagogyMode = true;
	/**
	 * Whether the calculator fragment is visible. onCalculatorClose clears it, and the static
	 * setCalculatorShown sets it from outside.
	 */
	private boolean calculatorShown = false;
	private CalculatorFragment calculatorFragment = null;
	
	public QuestionActivity() {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Read before the Bundle restore. If the extra is absent this is null, which is not MATH,
		// so no calculator is set up.
		questionType = (QuestionRecord.Type) getIntent().getSerializableExtra(EXTRA_QUESTION_TYPE);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Bundle defaults apply to any missing key: null for strings and false for booleans.
		// Restoring pedagogyMode this way replaces its initial true.
		if(savedInstanceState != null) {
			html = savedInstanceState.getString("STATE_HTML");
			answer = savedInstanceState.getParcelable("STATE_ANSWER");
			hintOpen = savedInstanceState.getBoolean("STATE_HINT_OPEN");
			solutionOpen = savedInstanceState.getBoolean("STATE_SOLUTION_OPEN");
			passageOpen = savedInstanceState.getBoolean("STATE_PASSAGE_OPEN");
			formulasOpen = savedInstanceState.getBoolean("STATE_FORMULAS_OPEN");
			pedagogyMode = savedInstanceState.getBoolean("STATE_PEDAGOGY_MODE");
			pedagogyVars = savedInstanceState.getString("STATE_PEDAGOGY_VARS");
			calculatorShown = savedInstanceState.getBoolean("STATE_CALC_SHOWN");
		}
		
		if(questionType == QuestionRecord.Type.MATH) {
			// After recreation the FragmentManager restores the fragment itself, so it is looked
			// up first to avoid adding a second copy to the container.
			calculatorFragment = (CalculatorFragment) getFragmentManager().findFragmentById(R.id.calculator_fragment_container);
			
			if(calculatorFragment == null) {
				calculatorFragment = new CalculatorFragment();
				// A new fragment is added and hidden in the same transaction, so it starts
				// invisible.
				getFragmentManager().beginTransaction().add(R.id.calculator_fragment_container, calculatorFragment).hide(calculatorFragment).commit();
			}
			else if(!calculatorShown) {
				// A restored fragment is hidden again when the saved flag says the calculator was
				// closed, so its visibility matches calculatorShown.
				getFragmentManager().beginTransaction().hide(calculatorFragment).commit();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onCreate.
		outState.putString("STATE_HTML", html);
		outState.putParcelable("STATE_ANSWER", answer);
		outState.putBoolean("STATE_HINT_OPEN", hintOpen);
		outState.putBoolean("STATE_SOLUTION_OPEN", solutionOpen);
		outState.putBoolean("STATE_PASSAGE_OPEN", passageOpen);
		outState.putBoolean("STATE_FORMULAS_OPEN", formulasOpen);
		outState.putBoolean("STATE_PEDAGOGY_MODE", pedagogyMode);
		outState.putString("STATE_PEDAGOGY_VARS", pedagogyVars);
		outState.putBoolean("STATE_CALC_SHOWN", calculatorShown);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled;
		
		switch (item.getItemId()) {
		// The action-bar up arrow behaves exactly like back, so it uses the same exit animation.
		case android.R.id.home:
			onBackPressed();
			itemHandled = true;
			break;
		default:
			itemHandled = super.onOptionsItemSelected(item);
			break;
		}
		
		return itemHandled;
	}
	
	@Override
	public void onBackPressed() {
		finish();
		// overridePendingTransition is called right after finish so the custom exit animation
		// replaces the default one.
		overridePendingTransition(R.anim.top_enter, R.anim.top_exit);
	}
	
	@Override
	public void onCalculatorClose(String text) {
		// The closing text is ignored. calculatorFragment is non-null only for MATH questions, so
		// this callback relies on the calculator existing.
		getFragmentManager().beginTransaction().hide(calculatorFragment).commit();		
		calculatorShown = false;
	}
	
	@JavascriptInterface
	public void onCalculatorClick() {
		// JavascriptInterface methods run on a WebView background thread, so the fragment work is
		// posted to the UI thread.
		runOnUiThread(new CalculatorShowRunnable(this));
	}
	
	/**
	 * A null view is ignored and any previously set webView stays in place.
	 */
	protected void setWebView(WebView webView, WebViewClient webViewClient) {
		if(webView != null) {
			App.prepareWebView(webView, this, webViewClient);
			this.webView = webView;
		}
	}
	
	/**
	 * Restores the activity's stored UI state into the page once it has loaded. It reads the
	 * activity's package-visible fields directly.
	 */
	public static class QuestionWebViewClient extends WebViewClient {
		
		final QuestionActivity activity;
		
		public QuestionWebViewClient(QuestionActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			AnswerRecord answer = activity.answer;
			
			if(answer != null) {
				// initState gets, in this order: hint, solution, favorite, passage and formulas.
				// The favorite value is concatenated exactly as isFavorite() returns it.
				activity.webView.loadUrl("javascript:initState(" + activity.hintOpen + "," + activity.solutionOpen + "," + activity.answer.isFavorite() + "," + activity.passageOpen + "," + activity.formulasOpen + ");");
				
				// Restore selected (4) and eliminated (3) choices in the page
				for(Map.Entry<String, Integer> entry : activity.answer.choiceStates().entrySet()) {
					String choice = entry.getKey();
					Integer state = entry.getValue();
					
					// Any state value other than 4 or 3, such as 1 for a normal choice, sends no
					// call.
					if(state.intValue() == 4) {
						activity.webView.loadUrl("javascript:selectAnswer('" + choice + "');");
					}
					else if(state.intValue() == 3) {
						activity.webView.loadUrl("javascript:eliminateAnswer('" + choice + "');");
					}
				}
				
				// showBody is sent only after initState and every choice call have been sent.
				activity.webView.loadUrl("javascript:showBody();");
			}
		}
		
	}
	
	/**
	 * A null record is ignored and the current question stays as it is. Otherwise, the panel flags
	 * and pedagogyVars are reset so the new question starts with everything closed.
	 */
	protected void renderQuestion(AnswerRecord answer) {
		if(answer != null) {
			this.answer = answer;
			
			hintOpen = false;
			solutionOpen = false;
			passageOpen = false;
			formulasOpen = false;
			pedagogyVars = null;
			
			String htmlContent = null;
			String questionClassName = answer.question().className();
			
			if(questionClassName.equals(QuestionRecord.CLASS_SENTENCE_CORRECTION_QUESTION)) {
				htmlContent = buildSentenceCorrectionHtml(answer);
			}
			else if(questionClassName.equals(QuestionRecord.CLASS_PARAGRAPH_CORRECTION_QUESTION)) {
				htmlContent = buildParagraphCorrectionHtml(answer);
			}
			else if(questionClassName.equals(QuestionRecord.CLASS_WRITING_ERRORID_QUESTION)) {
				htmlContent = buildErrorIdHtml(answer);
			}
			else if(questionClassName.equals(QuestionRecord.CLASS_CRITICAL_READING_QUESTION)) {
				htmlContent = buildCriticalReadingHtml(answer);
			}
			else if(questionClassName.equals(QuestionRecord.CLASS_SENTENCE_COMPLETION_QUESTION)) {
				htmlContent = buildSentenceCompletionHtml(answer);
			}
			else if(questionClassName.equals(QuestionRecord.CLASS_MATH_MULTIPLE_CHOICE_QUESTION)) {
				htmlContent = buildMathHtml(answer);
			}
			else {
				Log.e("QuestionActivity", "Unknown question class: " + questionClassName);
			}
			
			// For an unknown class, htmlContent is still null when it reaches displayHTML.
			displayHTML(htmlContent);
		}
	}
	
	private String buildSentenceCorrectionHtml(AnswerRecord answer) {
		QuestionRecord question = answer.question();
		
		String headerSentence = String.format(getString(R.string.question_header), answer.position(), question.learningCategory());
		// Choice A holds the underlined part of the sentence. String.replace wraps every
		// occurrence of it in the question text. For example, with choice A "go", "He go home."
		// becomes "He <div class='sentence-correction'>go</div> home."
		String underlinedText = "<div class='sentence-correction'>$CORRECTION_TEXT$</div>".replace("$CORRECTION_TEXT$", question.choiceA());
		String underlinedQuestionText = question.questionText().replace(question.choiceA(), underlinedText);
		
		// The replacements run in chain order, so a later placeholder is also replaced inside text
		// inserted by an earlier one.
		String htmlContent = App.loadTemplate(HTML_TEMPLATE_SENTENCE_CORRECTION_QUESTION).
				replace("$HEADER$", headerSentence).
				replace("$HINT$", question.hint()).
				replace("$SOLUTION$", question.solution()).
				replace("$QUESTION$", underlinedQuestionText).
				replace("$CHOICE_A$", question.choiceA()).
				replace("$CHOICE_B$", question.choiceB()).
				replace("$CHOICE_C$", question.choiceC()).
				replace("$CHOICE_D$", question.choiceD()).
				replace("$CHOICE_E$", question.choiceE());
		
		return htmlContent;
	}
	
	private String buildParagraphCorrectionHtml(AnswerRecord answer) {
		QuestionRecord question = answer.question();
		
		String headerSentence = String.format(getString(R.string.question_header), answer.position(), question.learningCategory());
		// optString returns an empty string when the key is missing, so $REPRODUCED_PORTION$ then
		// disappears.
		String reproducedPortion = question.jsonObject().optString("reproducedPortion");
		
		String htmlContent = App.loadTemplate(HTML_TEMPLATE_PARAGRAPH_CORRECTION_QUESTION).
				replace("$HEADER$", headerSentence).
				replace("$HINT$", question.hint()).
				replace("$SOLUTION$", question.solution()).
				replace("$PASSAGE$", question.passage().passageText()).
				replace("$QUESTION$", question.questionText()).
				replace("$REPRODUCED_PORTION$", reproducedPortion).
				replace("$CHOICE_A$", question.choiceA()).
				replace("$CHOICE_B$", question.choiceB()).
				replace("$CHOICE_C$", question.choiceC()).
				replace("$CHOICE_D$", question.choiceD()).
				replace("$CHOICE_E$", question.choiceE());
		
		return htmlContent;
	}
	
	private String buildErrorIdHtml(AnswerRecord answer) {
		QuestionRecord question = answer.question();
		
		String headerSentence = String.format(getString(R.string.question_header), answer.position(), question.learningCategory());
		// Each letter token in the question text, such as {B}, becomes a div with id
		// error-id-option-B that shows choice B's text and the letter B. The tokens are distinct,
		// so HashMap iteration order does not change the result.
		Map<String, String> options = new HashMap<String, String>();
		options.put("A", question.choiceA());
		options.put("B", question.choiceB());
		options.put("C", question.choiceC());
		options.put("D", question.choiceD());
		options.put("E", question.choiceE());
		
		String questionText = question.questionText();
				
		for(Map.Entry<String, String> entry : options.entrySet()) {
			String formattedOptionText = "<div id='error-id-option-$OPTION_LETTER$' class='error-id-option'>" + 
					"<div class='error-id-option-text'>$OPTION_TEXT$</div>" + 
					"<div class='error-id-option-letter'>$OPTION_LETTER$</div>" + 
					"</div>";
			formattedOptionText = formattedOptionText.replace("$OPTION_LETTER$", entry.getKey()).replace("$OPTION_TEXT$", entry.getValue());
			questionText = questionText.replace("{" + entry.getKey() + "}", formattedOptionText);
		}
		
		String htmlContent = App.loadTemplate(HTML_TEMPLATE_WRITING_ERRORID_QUESTION).
				replace("$HEADER$", headerSentence).
				replace("$HINT$", question.hint()).
				replace("$SOLUTION$", question.solution()).
				replace("$QUESTION$", questionText).
				replace("$CHOICE_A$", question.choiceA()).
				replace("$CHOICE_B$", question.choiceB()).
				replace("$CHOICE_C$", question.choiceC()).
				replace("$CHOICE_D$", question.choiceD()).
				replace("$CHOICE_E$", question.choiceE());
		
		return htmlContent;
	}
	
	private String buildSentenceCompletionHtml(AnswerRecord answer) {
		QuestionRecord question = answer.question();
		
		// Sentence completion and critical reading use the questionsgroup_header format, unlike
		// the other types.
		String headerSentence = String.format(getString(R.string.questionsgroup_header), answer.position(), question.learningCategory());
		JSONObject jsonObject = question.jsonObject();
		String choiceA1Content = jsonObject.optString("choiceA1");
		String choiceA2Content = jsonObject.optString("choiceA2");
		String choiceB1Content = jsonObject.optString("choiceB1");
		String choiceB2Content = jsonObject.optString("choiceB2");
		String choiceC1Content = jsonObject.optString("choiceC1");
		String choiceC2Content = jsonObject.optString("choiceC2");
		String choiceD1Content = jsonObject.optString("choiceD1");
		String choiceD2Content = jsonObject.optString("choiceD2");
		String choiceE1Content = jsonObject.optString("choiceE1");
		String choiceE2Content = jsonObject.optString("choiceE2");
		
		String choiceA = "<div class='vocab-option-1'>$OPTION_TEXT$</div>".replace("$OPTION_TEXT$", choiceA1Content);
		String choiceB = "<div class='vocab-option-1'>$OPTION_TEXT$</div>".replace("$OPTION_TEXT$", choiceB1Content);
		String choiceC = "<div class='vocab-option-1'>$OPTION_TEXT$</div>".replace("$OPTION_TEXT$", choiceC1Content);
		String choiceD = "<div class='vocab-option-1'>$OPTION_TEXT$</div>".replace("$OPTION_TEXT$", choiceD1Content);
		String choiceE = "<div class='vocab-option-1'>$OPTION_TEXT$</div>".replace("$OPTION_TEXT$", choiceE1Content);
		
		// Whether a choice has a second word is decided by choice A alone. If choiceA2 is
		// non-empty, all five choices get a second div, even when their own second part is empty.
		if(choiceA2Content.length() > 0) {
			choiceA += "<div class='vocab-option-2'>$OPTION_TEXT$</div>".replace("$OPTION_TEXT$", choiceA2Content);
			choiceB += "<div class='vocab-option-2'>$OPTION_TEXT$</div>".replace("$OPTION_TEXT$", choiceB2Content);
			choiceC += "<div class='vocab-option-2'>$OPTION_TEXT$</div>".replace("$OPTION_TEXT$", choiceC2Content);
			choiceD += "<div class='vocab-option-2'>$OPTION_TEXT$</div>".replace("$OPTION_TEXT$", choiceD2Content);
			choiceE += "<div class='vocab-option-2'>$OPTION_TEXT$</div>".replace("$OPTION_TEXT$", choiceE2Content);
		}
		 
		// The tokens {1} and {2} in the question become blank divs with ids vocab-blank-1 and
		// vocab-blank-2.
		String firstBlank = "<div class='vocab-blank' id='vocab-blank-$BLANK_NUMBER$'>__________</div>".replace("$BLANK_NUMBER$", "1");
		String secondBlank = "<div class='vocab-blank' id='vocab-blank-$BLANK_NUMBER$'>__________</div>".replace("$BLANK_NUMBER$", "2");
		String questionText = question.questionText().replace("{1}", firstBlank).replace("{2}", secondBlank);
				
		String htmlContent = App.loadTemplate(HTML_TEMPLATE_SENTENCE_COMPLETION_QUESTION).
				replace("$HEADER$", headerSentence).
				replace("$HINT$", question.hint()).
				replace("$SOLUTION$", question.solution()).
				replace("$QUESTION$", questionText).
				replace("$CHOICE_A$", choiceA).
				replace("$CHOICE_B$", choiceB).
				replace("$CHOICE_C$", choiceC).
				replace("$CHOICE_D$", choiceD).
				replace("$CHOICE_E$", choiceE);
		
		return htmlContent;
	}
	
	private String buildCriticalReadingHtml(AnswerRecord answer) {
		QuestionRecord question = answer.question();
		
		String headerSentence = String.format(getString(R.string.questionsgroup_header), answer.position(), question.learningCategory());
		String passageText = question.passage().passageText();
		
		// Passage text is wrapped in a paragraph unless it already starts with <p>.
		if(!passageText.startsWith("<p>")) {
			passageText = "<p>" + passageText + "</p>";
		}
		
		// A token such as {12} becomes an empty start span with id passage-ref-12. The digits must
		// directly follow the brace, so end tokens like {\12} are left for the next pattern.
		Pattern passageStartLocationPattern = Pattern.compile("\\{([0-9]+)\\}");
		Matcher passageStartLocationMatcher = passageStartLocationPattern.matcher(passageText);
		passageText = passageStartLocationMatcher.replaceAll("<span class='start-passage-ref' id='passage-ref-$1'></span>");
		
		// This pattern matches a literal brace, backslash, digits and brace. So {\12} becomes an
		// end span that shares id passage-ref-12 with its start span.
		Pattern passageEndLocationPattern = Pattern.compile("\\{\\\\([0-9]+)\\}");
		Matcher passageEndLocationMatcher = passageEndLocationPattern.matcher(passageText);
		passageText = passageEndLocationMatcher.replaceAll("<span class='end-passage-ref' id='passage-ref-$1'></span>");
		
		String htmlContent = App.loadTemplate(HTML_TEMPLATE_CRITICAL_READING_QUESTION).
				replace("$HEADER$", headerSentence).
				replace("$HINT$", question.hint()).
				replace("$SOLUTION$", question.solution()).
				replace("$PASSAGE$", passageText).
				replace("$QUESTION$", question.questionText()).
				replace("$CHOICE_A$", question.choiceA()).
				replace("$CHOICE_B$", question.choiceB()).
				replace("$CHOICE_C$", question.choiceC()).
				replace("$CHOICE_D$", question.choiceD()).
				replace("$CHOICE_E$", question.choiceE());
		
		return htmlContent;
	}
	
	private String buildMathHtml(AnswerRecord answer) {
		QuestionRecord question = answer.question();
		
		String headerSentence = String.format(getString(R.string.question_math_header), answer.position(), question.learningCategory());
		
		String htmlContent = App.loadTemplate(HTML_TEMPLATE_MATH_MULTIPLE_CHOICE_QUESTION).
				replace("$HEADER$", headerSentence).
				replace("$HINT$", question.hint().replaceAll(".png", "@2x.png")).
				replace("$SOLUTION$", question.solution().replaceAll(".png", "@2x.png")).
				replace("$QUESTION$", question.questionText().replaceAll(".png", "@2x.png")).
				replace("$CHOICE_A$", question.choiceA().replaceAll(".png", "@2x.png")).
				replace("$CHOICE_B$", question.choiceB().replaceAll(".png", "@2x.png")).
				replace("$CHOICE_C$", question.choiceC().replaceAll(".png", "@2x.png")).
				replace("$CHOICE_D$", question.choiceD().replaceAll(".png", "@2x.png")).
				replace("$CHOICE_E$", question.choiceE().replaceAll(".png", "@2x.png"));
		
		return htmlContent;
	}
	
	protected void displayHTML(String html) {
		// The HTML is stored even when no WebView is set yet, so a later call to displayHTML() can
		// load it.
		this.html = html;
		displayHTML();
	}
	
	protected void displayHTML() {
		if(webView != null) {
			// The base URL lets relative links in the HTML resolve to files under the app's assets
			// folder.
			webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
		}
	}

	@JavascriptInterface
	public void setAnswerSelected(String choice) {
		Log.d("QuestionActivity", "Selecting answer: " + choice);
		
		// At most one choice holds state 4. Any earlier 4 is reset to 1 first, and setValue is
		// allowed during iteration because it does not change the map's structure. For example,
		// {A:4, C:3} with B selected becomes {A:1, B:4, C:3}.
		Map<String, Integer> choiceStates = answer.choiceStates();
		
		// Clear already selected answer
		for(Map.Entry<String, Integer> entry : choiceStates.entrySet()) {
			if(entry.getValue().intValue() == 4) {
				entry.setValue(1);
			}
		}
		
		choiceStates.put(choice, 4);
		answer.save();
	}
	
	@JavascriptInterface
	public void setAnswerEliminated(String choice) {
		Log.d("QuestionActivity", "Eliminating answer: " + choice);

		// This overwrites whatever state the choice had. Eliminating the selected choice therefore
		// leaves no choice selected.
		answer.choiceStates().put(choice, 3);
		answer.save();
	}
	
	@JavascriptInterface
	public void setAnswerNormal(String choice) {
		Log.d("QuestionActivity", "Clearing answer: " + choice);
		
		// State 1 marks a choice as neither selected nor eliminated.
		answer.choiceStates().put(choice, 1);
		answer.save();
	}
	
	@JavascriptInterface
	public void setHintOpen(boolean open) {
		hintOpen = open;
		
		// usedHint is set to 1 only on the first open and is never cleared by closing, so the
		// record is saved only when that value changes.
		if(open && answer.usedHint() == 0) {
			answer.usedHint(1);
			answer.save();
		}
	}
	
	@JavascriptInterface
	public void setSolutionOpen(boolean open) {
		// The solution, passage and formulas flags only live in memory and the Bundle; they are
		// not written to the record.
		solutionOpen = open;
	}
	
	@JavascriptInterface
	public void setPassageOpen(boolean open) {
		passageOpen = open;
	}
	
	@JavascriptInterface
	public void setFavoriteSwitch(boolean favorite) {
		// The page's boolean is stored on the record as 1 or 0 and saved right away.
		answer.isFavorite(favorite ? 1 : 0);
		answer.save();
	}
	
	@JavascriptInterface
	public void setPedagogyVars(String vars) {
		pedagogyVars = vars;
	}
	
	@JavascriptInterface
	public void setUsedPedagogy(boolean usedPedagogy) {
		// The flag is stored as 1 or 0 and saved on every call, including when it is false.
		answer.usedPedagogy(usedPedagogy ? 1 : 0);
		answer.save();
	}
	
	@JavascriptInterface
	public void setFormulasOpen(boolean open) {
		formulasOpen = open;
	}
	
	public String getPedagogyVars() {
		return pedagogyVars;
	}
	
	public boolean isPedagogyMode() {
		return pedagogyMode;
	}

	public AnswerRecord getAnswer() {
		return answer;
	}

	protected void setAnswer(AnswerRecord answer) {
		this.answer = answer;
	}
	
	public WebView getWebView() {
		return webView;
	}

	/**
	 * Static setter that lets code outside the instance update the flag, which onSaveInstanceState
	 * then persists.
	 */
	public static void setCalculatorShown(QuestionActivity activity, boolean value) {
		activity.calculatorShown = value;
	}

	protected QuestionRecord.Type getQuestionType() {
		return questionType;
	}
	
	/**
	 * Returns null unless the question type is MATH, because only that case creates or looks up
	 * the fragment.
	 */
	public static CalculatorFragment getCalculatorFragment(QuestionActivity activity) {
		return activity.calculatorFragment;
	}
}
