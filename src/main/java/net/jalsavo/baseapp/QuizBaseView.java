package net.jalsavo.baseapp;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.UIGestureRecognizer;
import net.jalsavo.papyrus.PapyrusObject;

/**
 * 퀴즈뷰
 */

public class QuizBaseView {

    /**
     * Implemented by the concrete quiz view. yes selects the correct or wrong answer view, shown
     * for duration.
     */
    public static interface Impl {
        /** 즉각 정답뷰 표시 */
        void showInstantAnswer(boolean yes, double duration);
    }

    /**
     * Callbacks pass the view as a StoreBaseView, so one delegate can also serve the store-view
     * callbacks it extends.
     */
    public static interface Delegate extends StoreBaseView.Delegate {
        /**
         * Supplies string key-value pairs that the quiz view uses as its environment.
         */
        HashMap<String, String> getEnvironmentForQuizView(StoreBaseView storeView);

        /** 퀴즈 시작 여부 응답 */
        boolean isQuizStartedForQuizView(StoreBaseView storeView);

        /** 퀴즈 처리 중 응답했을 때 */
        void quizViewDidAnswerForObjects(StoreBaseView storeView, ArrayList<PapyrusObject> objects, boolean correct);

        /** 퀴즈 처리 중 스와이프 제스처가 일어났을 때 */
        void quizViewDidSwipeWithGestureRecognizer(StoreBaseView storeView, UIGestureRecognizer gestureRecognizer);
    }

}
