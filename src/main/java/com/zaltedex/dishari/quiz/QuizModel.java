/*
 * One quiz-list row, with every field final and set once by the constructor; only the name, score
 * and completed value have getters.
 */
package com.zaltedex.dishari.quiz;

/**
 * One row of the quiz list: the quiz's name and number, the saved score, whether it was taken,
 * its category and the top score.
 */
public class QuizModel {
    private final String quizName;
    /**
     * quizNo, categoryId and topScore are stored but have no getter here.
     */
    private final int quizNo, score, quizCompleted, categoryId, topScore;

    public QuizModel(String quizName, int quizNo, int score, int quizCompleted, int categoryId, int topScore) {
        this.quizName = quizName;
        this.quizNo = quizNo;
        this.score = score;
        this.quizCompleted = quizCompleted;
        this.categoryId = categoryId;
        this.topScore = topScore;
    }

    public String getQuizName() {
        return quizName;
    }

    public int getScore() {
        return score;
    }

    public int getQuizCompleted() {
        return quizCompleted;
    }
}
