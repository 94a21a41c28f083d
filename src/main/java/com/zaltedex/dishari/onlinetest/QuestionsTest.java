/*
 * Holds a question's text, four options, image, answer and explanation as Strings; the getters
 * here cover only what a question shows while the test runs, leaving answer and explanation
 * without one.
 */
package com.zaltedex.dishari.onlinetest;

/** One question of an online test, its text already decoded. */
public class QuestionsTest {
    /**
     * Package-private: QuestionsReviewTest reads answer and explanation through these fields.
     */
    String questionId, question, optionA, optionB, optionC, optionD, answer, image, explanation;

    /**
     * All nine arguments are Strings, so two passed in the wrong order still compile and land in
     * the wrong fields.
     */
    public QuestionsTest(String questionId, String question, String optionA, String optionB, String optionC, String optionD,
                         String answer, String image, String explanation) {
        this.questionId = questionId;
        this.question = question;
        this.optionA = optionA;
        this.optionB = optionB;
        this.optionC = optionC;
        this.optionD = optionD;
        this.answer = answer;
        this.image = image;
        this.explanation = explanation;
    }

    public String getQuestion() {
        return question;
    }

    public String getOptionA() {
        return optionA;
    }

    public String getOptionB() {
        return optionB;
    }

    public String getOptionC() {
        return optionC;
    }

    public String getOptionD() {
        return optionD;
    }

    public String getImage() {
        return image;
    }
}
