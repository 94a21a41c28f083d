/*
 * Dialog button handler that calls the quiz activity's goToNextQuestionFromBaseContext, whichever
 * button was clicked.
 */
package com.zaltedex.dishari.quiz;

import android.content.DialogInterface;

class NextQuestionDialogListener implements DialogInterface.OnClickListener {
    /**
     * Must be set before the dialog button is clicked.
     */
    QuizQuestionActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.goToNextQuestionFromBaseContext();
    }
}
