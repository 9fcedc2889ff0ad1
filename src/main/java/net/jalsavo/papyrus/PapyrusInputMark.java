/*
 * Answer data for an input mark: whether it is right, its points, its question text, and a map of
 * state parameters keyed by identifier. getStatesDict returns a shallow copy, and setStatesDict
 * copies the given entries into the mark's own map. Callers can therefore replace the map's
 * contents but cannot change it through a returned reference. The nested maps themselves are
 * shared.
 */
package net.jalsavo.papyrus;

import java.util.HashMap;

import net.jalsavo.basekit.NSDictionary;

public class PapyrusInputMark extends PapyrusMark {
    private boolean mRightAnswer;
    private int mPoints;
    private String mQuestion;
    private HashMap<String, Object> mStatesDict;

    public PapyrusInputMark(String name) {
        super(name);
        mStatesDict = new HashMap<String, Object>();
    }

    public int getPoints() {
        return mPoints;
    }

    public String getQuestion() {
        return mQuestion;
    }

    public HashMap<String, Object> getStateParamsForIdentifier(String identifier) {
        return NSDictionary.getDictionaryForKey(mStatesDict, identifier);
    }

    public HashMap<String, Object> getStatesDict() {
        return new HashMap<String, Object>(mStatesDict);
    }

    public boolean isRightAnswer() {
        return mRightAnswer;
    }

    public void setPoints(int points) {
        mPoints = points;
    }

    public void setQuestion(String question) {
        mQuestion = question;
    }

    public void setRightAnswer(boolean rightAnswer) {
        mRightAnswer = rightAnswer;
    }

    public void setStateParamsForIdentifier(HashMap<String, Object> state, String identifier) {
        mStatesDict.put(identifier, state);
    }

    public void setStatesDict(HashMap<String, Object> statesDict) {
        mStatesDict.clear();
        mStatesDict.putAll(statesDict);
    }
}
