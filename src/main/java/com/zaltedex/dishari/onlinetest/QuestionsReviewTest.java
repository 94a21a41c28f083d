/*
 * Adds the user's marked answer to a QuestionsTest and gives getters for the answer and
 * explanation, which the base class stores but has no getter for.
 */
package com.zaltedex.dishari.onlinetest;

/** One question of a finished test under review: the question, the right answer and the one marked. */
public class QuestionsReviewTest extends QuestionsTest {
    private String markedAnswer;

    public QuestionsReviewTest(String questionId, String question, String optionA, String optionB, String optionC, String optionD,
                               String answer, String image, String explanation, String markedAnswer) {
        super(questionId, question, optionA, optionB, optionC, optionD, answer, image, explanation);
        this.markedAnswer = markedAnswer;
    }

    /**
     * Reads the package-private field of QuestionsTest directly.
     */
    public String getAnswer() {
        return answer;
    }

    public String getExplanation() {
        return explanation;
    }

    public String getMarkedAnswer() {
        return markedAnswer;
    }
}
