/*
 * Controls the my-books screen: it picks the tablet or phone layout and the MainApp catalog, and
 * handles the bookcase add, update and remove actions fired from its views. Add and update read a
 * validated form, save the bookcase with synchronize, then schedule and immediately run the
 * actions-when-done and scripts-when-done handlers. Remove is split in two steps. didFireAction
 * shows a confirmation prompt numbered 2001, stores the bookcase in mBookcaseToPrompt and
 * schedules the handlers. didClickButtonAtIndex then removes the bookcase and runs the handlers
 * once the user confirms. Other actions and button tags go to StoreViewBaseController.
 */
package net.jalsavo.baseapp;

import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.R;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.store.StoreCatalog;

public class MyBooksViewBaseController extends StoreViewBaseController
{
	/**
	 * Holds the bookcase awaiting confirmation between promptToRemoveBookcase and the tag-2001
	 * button callback; it is cleared after any answer.
	 */
	private MyBooksItemList mBookcaseToPrompt;

	///////////////////
	// MARK:-
	// MARK: Construction & Destruction Methods

	public MyBooksViewBaseController(MainViewBaseController mainViewController)
	{
		super(mainViewController);
	}
	@Override
    public void release()
    {
        super.release();
    }

    ///////////////////
    // MARK:-
    // MARK: Accessor Methods

    @Override
    public StoreCatalog getDefaultCatalog()
    {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    public String getDefaultSubcatalog()
    {
        return "mybooks";
    }

	public void scheduleActionWhenDoneWithParams(PapyrusActionParams params, MyBooksItemList bookcase)
	{
		super.scheduleActionWhenDoneWithParams(params);
	}

	////

    public MyBooksItemList getBookcaseForParams(PapyrusActionParams params)
    {
        String identifier = params.valueForProperty("bookcase");
        // Without a bookcase property in the params, no lookup happens and null is returned.
        if (identifier != null) {
            return getBookcaseStorage().getBookcaseForIdentifier(identifier);
        }
        return null;
    }

	////

	@Override
	public String getXmlName()
	{
		// Tablets and phones load different controller layouts.
		if (BaseKit.isTablet()) {
			return "mybooksview_controller_tablet";
		}
		return "mybooksview_controller_phone";
	}

    ///////////////////
    // MARK:-
    // MARK: Action Handling Methods

    @Override
    public void didClickButtonAtIndex(int buttonIndex, int tag)
    {
        switch (tag) {
            case 2001: // 책장 삭제를 확인한다.
                // Button index 1 is treated as confirmation; any other index only clears the
                // pending bookcase.
                if (buttonIndex == 1) {
                    // 책장을 삭제한다.
                    getBookcaseStorage().removeBookcase(mBookcaseToPrompt);
                    // actions-when-done 이벤트를 발생한다.
                    performActionWhenDoneWithResult(null);
                    // scripts-when-done 이벤트를 발생한다.
                    performScriptWhenDoneWithResult(null);
                    // 메시지를 표시한다.
                    StringBuilder msg = new StringBuilder();
                    // The title is read from the still-held reference after removal, so the
                    // message can name the deleted bookcase.
                    msg.append(String.format(
                        BKResources.getLocalizedString(R.string.msg_mybooks_020, "'%s' 책장이 삭제되었습니다."),
                        mBookcaseToPrompt.getTitle()
                    ));
                    showMessage(msg.toString());
                }
                mBookcaseToPrompt = null;
                break;
            default:
                super.didClickButtonAtIndex(buttonIndex, tag);
                break;
        }
    }

    @Override
	public void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params)
	{
        if (action.equals("bookcase-add")) {
            StoreBaseView controller = getHostViewForActionDispatcher(dispatcher);
            String formName = params.valueForProperty("form");
            // Nothing happens unless a form name is given and its data validates.
            if (formName != null && controller.validateFormDataForIdentifier(formName)) {
                HashMap<String,Object> formData = controller.getFormDataForIdentifier(formName);
                // 책장을 생성한다.
                MyBooksItemList bookcase = new MyBooksItemList(this.getIdentifierForNewBookcase(), getBooksStorage());
                // The new identifier is a timestamp string from getIdentifierForNewBookcase, and
                // the title comes from the form's title field.
                bookcase.setTitle(NSDictionary.getStringForKey(formData, "title"));
                // The bookcase is saved before it is registered with the bookcase storage.
                bookcase.synchronize();
                // 색인 목록에 책장을 추가한다.
                getBookcaseStorage().addBookcase(bookcase);
                // actions-when-done 이벤트를 예약한다.
                scheduleActionWhenDoneWithParams(params);
                // actions-when-done 이벤트를 처리한다.
                performActionWhenDoneWithResult(null);
                // scripts-when-done 이벤트를 예약한다.
                scheduleScriptWhenDoneWithParams(params);
                // scripts-when-done 이벤트를 처리한다.
                performScriptWhenDoneWithResult(null);
            }
        } else if (action.equals("bookcase-remove")) {
            MyBooksItemList bookcase = getBookcaseForParams(params);
            // Unlike add and update, the done handlers are only scheduled here; they run in
            // didClickButtonAtIndex after confirmation.
            if (bookcase != null) {
                // The check compares by reference against the storage's default bookcase, which
                // gets an alert instead of a prompt.
                if (bookcase == getBookcaseStorage().getDefaultBookcase()) {
                    // 기본 책장은 삭제할 수 없다.
                    StringBuilder msg = new StringBuilder();
                    msg.append(BKResources.getLocalizedString(R.string.msg_mybooks_019, "기본 책장은 삭제할 수 없습니다."));
                    alertMessage(msg.toString());
                } else {
                    // 책장을 삭제할 것인지 물어본다.
                    promptToRemoveBookcase(bookcase);
                    // actions-when-done 이벤트를 예약한다.
                    scheduleActionWhenDoneWithParams(params, bookcase);
                    // scripts-when-done 이벤트를 예약한다.
                    scheduleScriptWhenDoneWithParams(params);
                }
            }
        } else if (action.equals("bookcase-update")) {
            StoreBaseView controller = getHostViewForActionDispatcher(dispatcher);
            String formName = params.valueForProperty("form");
            if (formName != null && controller.validateFormDataForIdentifier(formName)) {
                HashMap<String,Object> formData = controller.getFormDataForIdentifier(formName);
                // 책장 정보를 갱신한다.
                MyBooksItemList bookcase = getBookcaseStorage().getBookcaseForIdentifier(NSDictionary.getStringForKey(formData, "bookcase"));
                // The target bookcase is named by the form's bookcase field rather than by the
                // action params, and an unknown identifier turns the update into a no-op.
                if (bookcase != null) {
                    bookcase.setTitle(NSDictionary.getStringForKey(formData, "title"));
                    bookcase.synchronize();
                    // 메시지를 표시한다.
                    StringBuilder msg = new StringBuilder();
                    msg.append(BKResources.getLocalizedString(R.string.msg_mybooks_021, "책장 정보가 갱신되었습니다."));
                    showMessage(msg.toString());
                    // actions-when-done 이벤트를 예약한다.
                    scheduleActionWhenDoneWithParams(params);
                    // actions-when-done 이벤트를 처리한다.
                    performActionWhenDoneWithResult(null);
                    // scripts-when-done 이벤트를 예약한다.
                    scheduleScriptWhenDoneWithParams(params);
                    // scripts-when-done 이벤트를 처리한다.
                    performScriptWhenDoneWithResult(null);
                }
            }
        } else {
			super.didFireAction(action, dispatcher, params);
		}
	}

	///////////////////
	// MARK:-
	// MARK: Utility Methods

	public String getIdentifierForNewBookcase()
	{
		// Identifiers come from the current time, so each new bookcase is named by the string form
		// of its creation moment.
		Date date = new Date();
		return NSDate.getStringValue(date);
	}
	////

	public void promptToRemoveBookcase(MyBooksItemList bookcase)
	{
		StringBuilder msg = new StringBuilder();
		msg.append(String.format(
			BKResources.getLocalizedString(R.string.msg_mybooks_018, "'%s' 책장을 삭제하시겠습니까?"),
			bookcase.getTitle()
		));
		// Tag 2001 routes the answer to didClickButtonAtIndex, and the buttons are passed as no
		// then yes.
		promptMessageWithNumber(
			2001,
			BKResources.getLocalizedString(R.string.alert_delete_bookcase, "책장 삭제 확인"),
			msg.toString(),
			BKResources.getLocalizedString(R.string.label_no, "아니오"),
			BKResources.getLocalizedString(R.string.label_yes, "예"),
			null
		);
		// The bookcase is stored for the callback, which removes it and then clears the field.
		mBookcaseToPrompt = bookcase;
	}
}
