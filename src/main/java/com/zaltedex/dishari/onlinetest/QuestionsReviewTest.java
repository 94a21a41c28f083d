package com.zaltedex.dishari.onlinetest;

/** One question of a finished test under review: the question, the right answer and the one marked. */
public class QuestionsReviewTest {
    private String questionId, question, optionA, optionB, optionC, optionD, answer, image, explanation, markedAnswer;

    public QuestionsReviewTest() {
    }

    public QuestionsReviewTest(String questionId, String question, String optionA, String optionB, String optionC, String optionD,
                               String answer, String image, String explanation, String markedAnswer) {
        this.questionId = questionId;
        this.question = question;
        this.optionA = optionA;
        this.optionB = optionB;
        this.optionC = optionC;
        this.optionD = optionD;
        this.answer = answer;
        this.image = image;
        this.explanation = explanation;
        this.markedAnswer = markedAnswer;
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

    public String getAnswer() {
        return answer;
    }

    public String getImage() {
        return image;
    }

    public String getExplanation() {
        return explanation;
    }

    public String getMarkedAnswer() {
        return markedAnswer;
    }
}
