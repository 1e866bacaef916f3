/*
 * Shows the soft keyboard over the game by adding a hidden EditText, and sends every text change
 * to native code keyed by an index that openKeyboard returns at once. Each open takes a new index
 * but builds its views later on the UI thread, so the index can reach the caller before the views
 * exist. The EditText sits in an invisible layout wrapped by a full-screen
 * ForwardTouchLinearLayout. Pressing Done or touching that layer calls closeKeyboard, which tells
 * native code at once and, 200 ms later, hides the keyboard and removes the layer. editTexts maps
 * each open EditText to its layer so that the removal can find it.
 */
package com.elrador.axmolutils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elrador.cpp.AppActivity;

import java.util.HashMap;

import org.axmol.lib.AxmolActivity;

public class NKI {

    /**
     * Input type codes received through cpp_oK; any value other than 1 or 2 gets the normal text
     * setup.
     */
    private static final int NativeKeyboardInputTypeNormal = 0;
    private static final int NativeKeyboardInputTypePassword = 1;
    private static final int NativeKeyboardInputTypeEmailAddress = 2;

    /**
     * Taken once, when the singleton is made.
     */
    private AxmolActivity activity;

    /**
     * Used only on the UI thread: entries are put in openKeyboard's runnable and removed in
     * closeKeyboard's delayed runnable.
     */
    private HashMap<EditText, ForwardTouchLinearLayout> editTexts = new HashMap<EditText, ForwardTouchLinearLayout>();
    private int index = 0;

    private static NKI instance;

    private NKI() {
        activity = (AxmolActivity)AxmolActivity.getContext();
    }

    public static NKI getInstance() {
        if(instance == null) {
            instance = new NKI();
        }
        return instance;
    }

    private int openKeyboard(int inputType, String text) {

        // Pre-increment on the caller's thread: starting from 0, the first keyboard gets index 1.
        int localIndex = ++index;

        // View work has to run on the UI thread, and this method returns before that work happens.
        activity.runOnUiThread(() -> {
            EditText editText = new EditText(AppActivity.getContext());
            editText.setText(text);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

            if (inputType == NativeKeyboardInputTypePassword) {
                // Masking comes from the transformation method rather than from a password input
                // variation; NO_SUGGESTIONS keeps the IME from offering completions.
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else if (inputType == NativeKeyboardInputTypeEmailAddress) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            } else {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            }

            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    Log.d("beforeTextChanged: ", "");
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Sends the whole current text, not just the change. The watcher is added
                    // after setText, so the starting text is not reported.
                    cDUT(localIndex, editText.getText().toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                    Log.d("afterTextChanged: ", "");
                }
            };

            editText.addTextChangedListener(textWatcher);
            // Done closes this keyboard; other editor actions return false and are left to the
            // default handling.
            editText.setOnEditorActionListener((v, actionId, event) -> {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    closeKeyboard(editText, localIndex);
                    handled = true;
                }
                return handled;
            });

            // The layer fills the content view, so a touch anywhere outside the keyboard reaches
            // its onTouchEvent.
            ForwardTouchLinearLayout forwardTouchLinearLayout = new ForwardTouchLinearLayout(AppActivity.getContext(), editText, localIndex);
            forwardTouchLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            forwardTouchLinearLayout.setClickable(true);

            LinearLayout layout = new LinearLayout(AppActivity.getContext());
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The EditText lies inside this invisible layout, so it is not drawn over the game.
            layout.setVisibility(View.INVISIBLE);

            layout.addView(editText);

            forwardTouchLinearLayout.addView(layout);

            editTexts.put(editText, forwardTouchLinearLayout);

            ViewGroup rootView = activity.findViewById(android.R.id.content);

            rootView.addView(forwardTouchLinearLayout);

            // The field gets focus first, so showSoftInput has a focused view to attach the
            // keyboard to.
            editText.requestFocus();

            InputMethodManager imm = (InputMethodManager) AppActivity.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            // SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
            imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);

            Log.d("DISPLAY KEYBOARD", "NOW");
        });

        return localIndex;
    }

    @SuppressWarnings("unused")
    public static int cpp_oK(int inputType, String text) {
        return NKI.getInstance().openKeyboard(inputType, text);
    }

    /**
     * Native code is told of the close at once; hiding the keyboard and removing the layer follow
     * on the main looper 200 ms later.
     */
    private void closeKeyboard(EditText editText, int localIndex) {
        cDH(localIndex);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The keyboard is hidden only while this field still has focus.
                if (editText.hasFocus()) {
                    InputMethodManager imm = (InputMethodManager) AppActivity.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
                ViewGroup rootView = activity.findViewById(android.R.id.content);
                // Removing the full-screen layer also takes the invisible layout and the EditText
                // out of the view tree.
                rootView.removeView(editTexts.get(editText));

                editTexts.remove(editText);
            }
        }, 200);
    }


    /**
     * Full-screen layer that ends input on any touch it receives; reference holds the index the
     * keyboard was opened with.
     */
    public class ForwardTouchLinearLayout extends LinearLayout {
        private EditText editText;
        private int reference;

        public ForwardTouchLinearLayout(Context context, EditText textField, int localIndex) {
            super(context);
            this.editText = textField;
            this.reference = localIndex;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            NKI.getInstance().closeKeyboard(this.editText, this.reference);
            // Returns false, so the touch is not consumed by this view.
            return false;
        }
    }

    /**
     * Native callbacks, each taking the keyboard index first: cDUT receives the current text, and
     * cDH receives the index of a keyboard being closed.
     */
    public native void cDUT (int index, String text);
    public native void cDH (int index);
}
