/*
 * Sends requests to a cloud server on a bounded worker queue and turns each server reply into a
 * call on a single Delegate. Each public request method builds a CloudRequest subclass, attaches
 * the delegate's session and settings plus this agent's identifier, and hands it to sendRequest.
 * sendRequest starts a connection inside a queued operation that then runs its own run loop. The
 * connection and stream callbacks find the request through the shared mRequests map, which every
 * method reads and changes under a lock on the map. When a request finishes or fails, the
 * callbacks report to the delegate, drop the map entry and stop that request's run loop, which
 * lets the worker operation end.
 */
package net.jalsavo.papyrus.cloud;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.FileHandle;
import net.jalsavo.basekit.HttpStream;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSInputStream;
import net.jalsavo.basekit.NSOperationQueue;
import net.jalsavo.basekit.NSRunLoop;
import net.jalsavo.basekit.NSStream;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.NSURLConnection;
import net.jalsavo.basekit.NSURLResponse;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusGroupMark;
import net.jalsavo.papyrus.PapyrusHighlight;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusObjectMark;
import net.jalsavo.papyrus.PapyrusReadingMark;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.PapyrusSectionMark;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.store.PurchaseInfo;

/**
 * The agent is its own delegate for both URL connections and streams. Callbacks therefore carry no
 * request of their own and must recover it from mRequests by the connection or stream that fired.
 */
public class CloudAgent implements NSURLConnection.Delegate, NSStream.Delegate {
    /**
     * Settings taken from the shared store for this identifier in the constructor. getSettings
     * uses them only while no delegate is set, and release() hands them back to the store.
     */
    private AppSettings mAppSettings;
    /**
     * Passed as the app ID on every request this agent sends. It is also the key under which the
     * shared settings were fetched.
     */
    private String mIdentifier;
    /**
     * May be null; every reporting call checks it first. While set, it also supplies the session
     * and settings attached to new requests.
     */
    private Delegate mDelegate;

    /**
     * Maps a live NSURLConnection or NSStream to the request it serves. During a remote transfer
     * one request moves from its connection key to a stream key. Worker operations and public
     * callers such as cancelRequestsForItem both touch it, so every access synchronizes on the map
     * itself.
     */
    private HashMap<Object, CloudRequest> mRequests;
    /**
     * Runs the operations built by sendRequest. Each operation ends by running its run loop, which
     * is stopped only on the finish, failure or cancel paths, so the concurrency limit caps how
     * many requests are in flight at once.
     */
    private NSOperationQueue mOperationQueue;

    /*
     **
     ** 객체 생성시 불리운다.
     **
     */
    public CloudAgent(String identifier) {
        mIdentifier = identifier;
        // The second argument is passed as null. The settings fetched here must be handed back
        // through release() once the agent is no longer used.
        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier, null);

        // Starts empty; entries are added only after a queued operation has created its
        // connection.
        mRequests = new HashMap<>();
        mOperationQueue = new NSOperationQueue();
        // With a limit of 4, a fifth request waits in the queue until one of the first four stops
        // its run loop.
        mOperationQueue.setMaxConcurrentOperationCount(4);
    }

    /*
     **
     ** 이 함수는 네트워크 작업이 실패했을 때 불리운다.
     **
     */
    private void didFailToRequestWithError(CloudRequest request, int error) {
        // Picks the failure callback by concrete request type, and the first matching instanceof
        // branch wins. A subclass of a listed type must therefore stay above its parent. A type
        // that matches no branch is dropped without any callback. The error comes from three
        // sources: an HTTP status other than 200, 501 when a data request cannot build its body,
        // or the connection's own error code (file requests report BaseKit.NetworkError instead).
        if(request instanceof CloudRegisterRequest){
            CloudRegisterRequest r = (CloudRegisterRequest) request;
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToRegisterViaChannelWithError(this, r.getChannel(), error);
        }else if(request instanceof CloudReviewRequest){
            CloudReviewRequest r = (CloudReviewRequest) request;
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToInquireReviewForItemWithError(this, r.getItem(), error);
        }else if(request instanceof CloudReviewRegisterRequest){
            CloudReviewRegisterRequest r = (CloudReviewRegisterRequest) request;
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToSaveReviewForItemWithError(this, r.getItem(), error);
        }else if(request instanceof CloudLoginRequest){
            CloudLoginRequest r = (CloudLoginRequest) request;
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToLoginViaChannelWithError(this, r.getChannel(), error);
        }else if(request instanceof CloudVerifyRequest){
            CloudVerifyRequest r = (CloudVerifyRequest) request;
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToVerifyUserForChannelWithError(this, r.getChannel(), error);
        }else if(request instanceof CloudActivateRequest){
            // An activate request carries no extra data, so the delegate receives only the error
            // code.
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToRequestToActivateWithError(this, error);
        }else if(request instanceof CloudPasswordResetRequest){
            CloudPasswordResetRequest r = (CloudPasswordResetRequest) request;
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToResetPasswordForEmailWithError(this, r.getEmail(), error);
        }else if(request instanceof CloudDeviceListRequest){
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToInquireDeviceListWithError(this, error);
        }else if(request instanceof CloudDeviceRegisterRequest){
            CloudDeviceRegisterRequest r = (CloudDeviceRegisterRequest) request;
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToRegisterDeviceWithError(this, r.getDevice(), error);
        }else if(request instanceof CloudDeviceUnregisterRequest){
            CloudDeviceUnregisterRequest r = (CloudDeviceUnregisterRequest) request;
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToUnregisterDeviceWithError(this, r.getDevice(), error);
        }else if(request instanceof CloudDeviceInquireRequest){
            CloudDeviceInquireRequest r = (CloudDeviceInquireRequest) request;
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToInquireDeviceWithError(this, r.getDevice(), error);
        }else if(request instanceof CloudAppListRequest){
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToInquireAppListWithError(this, error);
        }else if(request instanceof CloudItemListRequest){
            CloudItemListRequest r = (CloudItemListRequest) request;
            // A null filter marks the versioned item list request from inquireItemListWithVersion.
            // It gets the filterless callback, while a filtered request echoes its filter back,
            // matching the split in didFinishToRequest.
            if(r.getFilter() == null){
                if(mDelegate != null)
                    mDelegate.cloudAgentDidFailToInquireItemListWithError(this, error);
            }else{
                if(mDelegate != null)
                    mDelegate.cloudAgentDidFailToInquireItemListWithError(this, r.getFilter(), error);
            }
        }else if(request instanceof CloudPurchaseListRegisterRequest){
            CloudPurchaseListRegisterRequest r = (CloudPurchaseListRegisterRequest) request;
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToRegisterPurchaseListWithError(this, r.getPurchaseList(), error);
        }else if(request instanceof CloudPurchaseRequest){
            CloudPurchaseRequest r = (CloudPurchaseRequest) request;
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToInquirePurchaseInfoForItemWithError(this, r.getItem(), error);
        }else if(request instanceof CloudLocationRequest){
            CloudLocationRequest r = (CloudLocationRequest) request;
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToInquireRecentLocationForItemWithError(this, r.getItem(), r.getEpisode(), error);
        }else if(request instanceof CloudLocationRegisterRequest){
            CloudLocationRegisterRequest r = (CloudLocationRegisterRequest) request;
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToSaveRecentLocationForItemWithError(this, r.getItem(), r.getEpisode(), error);
        }else if(request instanceof CloudMarkListRequest){
            CloudMarkListRequest r = (CloudMarkListRequest) request;
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToInquireMarksForItemWithError(this, r.getItem(), error);
        }else if(request instanceof CloudMarkListRegisterRequest){
            CloudMarkListRegisterRequest r = (CloudMarkListRegisterRequest) request;
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToSaveMarksForItemWithError(this, r.getItem(), error);
        }else if(request instanceof CloudStepListRequest){
            CloudStepListRequest r = (CloudStepListRequest) request;
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToInquireReadingStepsForItemWithError(this, r.getItem(), error);
        }else if(request instanceof CloudStepListRegisterRequest){
            CloudStepListRegisterRequest r = (CloudStepListRegisterRequest) request;
            // The failure callback passes back the steps that were being saved along with the
            // item, so the caller still has them.
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToSaveReadingStepsForItemWithError(this, r.getSteps(), r.getItem(), error);
        }else if(request instanceof CloudActionRecordRequest){
            CloudActionRecordRequest r = (CloudActionRecordRequest) request;
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToRecordActionForItemWithError(this, r.getAction(), r.getItem(), error);
        }else if(request instanceof CloudUserInfoRequest){
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToInquireUserInfoWithError(this, error);
        }else if(request instanceof CloudUserInfoRegisterRequest){
            CloudUserInfoRegisterRequest r = (CloudUserInfoRegisterRequest) request;
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToSaveUserInfoWithError(this, r.getUserInfo(), error);
        }else if(request instanceof CloudProfileImageRequest){
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToInquireProfileImageWithError(this, error);
        }else if(request instanceof CloudProfileImageRegisterRequest){
            CloudProfileImageRegisterRequest r = (CloudProfileImageRegisterRequest) request;
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToSaveProfileImageWithError(this, r.getProfileImage(), error);
        }else if(request instanceof CloudUserDataRequest){
            CloudUserDataRequest r = (CloudUserDataRequest) request;
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToInquireUserDataForIdentifierWithError(this, r.getIdentifier(), error);
        }else if(request instanceof CloudUserDataRegisterRequest){
            CloudUserDataRegisterRequest r = (CloudUserDataRegisterRequest) request;
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToSaveUserDataForIdentifierWithError(this, r.getUserData(), r.getIdentifier(), error);
        }else if(request instanceof CloudInquiryRegisterRequest){
            CloudInquiryRegisterRequest r = (CloudInquiryRegisterRequest) request;
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToSendInquiryWithError(this, r.getInquiry(), error);
        }
    }

    private void willStartDownloadForRequest(CloudFileRequest request) {

    }

    private void didReceiveDataForRequest(CloudFileRequest request) {

    }

    /**
     * Only profile image downloads have a failure callback here; any other file request that fails
     * while streaming produces no delegate call.
     */
    private void didFailToDownloadForRequestWithError(CloudFileRequest request, int error) {
        if(request instanceof CloudProfileImageRequest){
            if(mDelegate != null)
                mDelegate.cloudAgentDidFailToInquireProfileImageWithError(this, error);
        }
    }

    /**
     * Called only after the temp file has been closed and moved to its final path. The image is
     * then loaded from that path, not from the temp file.
     */
    private void didFinishDownloadForRequest(CloudFileRequest request) {
        if(request instanceof CloudProfileImageRequest){
            UIImage image = UIImage.getImageWithContentsOfFile(((CloudProfileImageRequest) request).getPath());

            if(mDelegate != null)
                mDelegate.cloudAgentDidInquireProfileImage(this, image);
        }
    }

    // 서버에 대한 요청이 성공적으로 끝난 후에 불리여진다.
    private void didFinishToRequest(CloudRequest request) {
        // Builds result objects from the parsed reply (getDataDict, or getDataArray for the app
        // list) and reports them. As in the failure dispatcher, the first matching type branch
        // wins and unknown types produce no callback.
        if(request instanceof CloudRegisterRequest){
            CloudRegisterRequest r = (CloudRegisterRequest) request;

            if(mDelegate != null)
                mDelegate.cloudAgentDidRegisterViaChannel(this, r.getChannel(), r.getCredentials());
        }else if(request instanceof CloudLoginRequest){
            CloudLoginRequest r = (CloudLoginRequest) request;

            // The session is keyed by the request's channel plus the user_id and session_key
            // fields of the reply. All other fields are optional extras set afterwards.
            CloudSession session = new CloudSession(r.getChannel(),
                    NSDictionary.getStringForKey(r.getDataDict(), "user_id"),
                    NSDictionary.getStringForKey(r.getDataDict(), "session_key")
            );

            session.setName(NSDictionary.getStringForKey(r.getDataDict(), "name"));
            session.setEmail(NSDictionary.getStringForKey(r.getDataDict(), "email"));
            session.setExpiredDate(NSDictionary.getDateForKey(r.getDataDict(), "session_expired"));
            session.setActivated(NSDictionary.getBoolForKey(r.getDataDict(), "activated"));
            session.setDeviceStatus(NSDictionary.getStringForKey(r.getDataDict(), "device_status"));
            session.setEmailStatus(NSDictionary.getStringForKey(r.getDataDict(), "email_status"));
            session.setExternalID(NSDictionary.getStringForKey(r.getDataDict(), "external_id"));
            session.setChannelData(NSDictionary.getDictionaryForKey(r.getDataDict(), "channel_data"));

            // Each entry of the optional linked array holds a channel and a user_id. They are
            // folded into a channel-to-user_id map, where a repeated channel keeps the last
            // user_id seen. When the key is absent, setLinkedIDs is never called.
            ArrayList<HashMap> linked = NSDictionary.getArrayForKey(r.getDataDict(), "linked");
            if(linked != null){
                HashMap<String, Object> linkedIDs = new HashMap<>();

                for(HashMap d : linked){
                    linkedIDs.put(NSDictionary.getStringForKey(d, "channel"), NSDictionary.getStringForKey(d, "user_id"));
                }

                session.setLinkedIDs(linkedIDs);
            }

            if(mDelegate != null)
                mDelegate.cloudAgentDidLoginViaChannel(this, r.getChannel(), session);
        }else if(request instanceof CloudVerifyRequest){
            CloudVerifyRequest r = (CloudVerifyRequest) request;

            if(mDelegate != null)
                mDelegate.cloudAgentDidVerifyUserForChannel(this, r.getChannel(), r.getCredentials());
        }else if(request instanceof CloudActivateRequest){

            if(mDelegate != null)
                mDelegate.cloudAgentDidRequestToActivate(this);
        }else if(request instanceof CloudPasswordResetRequest){
            CloudPasswordResetRequest r = (CloudPasswordResetRequest) request;

            if(mDelegate != null)
                mDelegate.cloudAgentDidResetPasswordForEmail(this, r.getEmail());
        }else if(request instanceof CloudDeviceListRequest){
            CloudDeviceListRequest r = (CloudDeviceListRequest) request;

            ArrayList<CloudDevice> results = new ArrayList<>();

            // Each element of devices becomes one CloudDevice. The list order follows the server's
            // array.
            for(HashMap d : NSDictionary.<HashMap>getSafeArrayForKey(r.getDataDict(), "devices")){
                final String deviceID = NSDictionary.getStringForKey(d, "device_id");
                CloudDevice device = new CloudDevice(deviceID);

                device.setName(NSDictionary.getStringForKey(d, "device_name"));
                device.setType(NSDictionary.getStringForKey(d, "device_type"));
                device.setStatus(NSDictionary.getStringForKey(d, "status"));
                device.setOSVersion(NSDictionary.getStringForKey(d, "os_version"));
                // Missing login or sync timestamps become the epoch (new Date(0)) rather than
                // null, so callers can compare dates without null checks.
                device.setLastLoginDate(NSDictionary.getDateForKey(d, "login_at", new Date(0)));
                device.setLastSyncDate(NSDictionary.getDateForKey(d, "updated_at", new Date(0)));

                results.add(device);
            }

            if(mDelegate != null)
                mDelegate.cloudAgentDidInquireDeviceList(this, results);
        }else if(request instanceof CloudDeviceRegisterRequest){
            CloudDeviceRegisterRequest r = (CloudDeviceRegisterRequest) request;

            if(mDelegate != null)
                mDelegate.cloudAgentDidRegisterDevice(this, r.getDevice());
        }else if(request instanceof CloudDeviceUnregisterRequest){
            CloudDeviceUnregisterRequest r = (CloudDeviceUnregisterRequest) request;

            if(mDelegate != null)
                mDelegate.cloudAgentDidUnregisterDevice(this, r.getDevice());
        }else if(request instanceof CloudDeviceInquireRequest){
            CloudDeviceInquireRequest r = (CloudDeviceInquireRequest) request;
            // A single-device reply carries its fields at the top level of the dictionary, not
            // inside a devices array.
            final String deviceID = NSDictionary.getStringForKey(r.getDataDict(), "device_id");

            CloudDevice device = new CloudDevice(deviceID);

            device.setName(NSDictionary.getStringForKey(r.getDataDict(), "device_name"));
            device.setType(NSDictionary.getStringForKey(r.getDataDict(), "device_type"));
            device.setStatus(NSDictionary.getStringForKey(r.getDataDict(), "status"));
            device.setOSVersion(NSDictionary.getStringForKey(r.getDataDict(), "os_version"));
            device.setLastLoginDate(NSDictionary.getDateForKey(r.getDataDict(), "login_at", new Date(0)));
            device.setLastSyncDate(NSDictionary.getDateForKey(r.getDataDict(), "updated_at", new Date(0)));

            // The device status is also passed as a separate argument, taken from the device just
            // built.
            if(mDelegate != null)
                mDelegate.cloudAgentDidInquireDevice(this, device, device.getStatus());
        }else if(request instanceof CloudAppListRequest){
            CloudAppListRequest r = (CloudAppListRequest) request;

            // The app list reply is a bare array rather than a dictionary. Each element is cast to
            // String, so a non-string element throws a ClassCastException here.
            ArrayList<String> results = new ArrayList<>(NSArray.safeArray(r.getDataArray()).size());
            for(Iterator iterator = NSArray.safeArray(r.getDataArray()).iterator(); iterator.hasNext();){
                String appID = (String) iterator.next();
                results.add(appID);
            }

            if(mDelegate != null)
                mDelegate.cloudAgentDidInquireAppList(this, results);
        }else if(request instanceof CloudItemListRequest){
            CloudItemListRequest r = (CloudItemListRequest) request;

            ArrayList<HashMap> dataArray = NSDictionary.getSafeArrayForKey(r.getDataDict(), "items");
            // Read for every item list reply but used only by the unfiltered callback. The
            // filtered form reports the filter instead.
            final Number itemListVersion = NSDictionary.getNumberForKey(r.getDataDict(), "item_list_version");

            ArrayList<CloudItem> results = new ArrayList<CloudItem>(dataArray.size());

            for(HashMap d : dataArray){
                String itemID = NSDictionary.getStringForKey(d, "item_id");
                CloudItem item = new CloudItem(itemID);
                item.setTitle(NSDictionary.getStringForKey(d, "title"));
                item.setProduct(NSDictionary.getStringForKey(d, "product_id"));
                // The expiry date is passed without a default, unlike the device dates above.
                item.setExpiredDate(NSDictionary.getDateForKey(d, "expired_at"));

                results.add(item);
            }

            if(r.getFilter() == null){
                if(mDelegate != null)
                    mDelegate.cloudAgentDidInquireItemList(this, results, itemListVersion.intValue());
            }else{
                if(mDelegate != null)
                    mDelegate.cloudAgentDidInquireItemList(this, results, r.getFilter());
            }
        }else if(request instanceof CloudPurchaseListRegisterRequest){
            CloudPurchaseListRegisterRequest r = (CloudPurchaseListRegisterRequest) request;

            // The optional errors dictionary maps keys to numeric codes and is copied into a
            // String-to-Integer map. Without an errors key the delegate receives an empty map, not
            // null. For example, {"a": 3} becomes a map holding a -> 3.
            final HashMap errorDict = NSDictionary.getDictionaryForKey(r.getDataDict(), "errors");
            HashMap<String, Integer> errors = new HashMap<>();

            if(errorDict != null){
                for(Object key : errorDict.keySet()){
                    int errorCode = NSDictionary.getNumberForKey(errorDict, (String)key).intValue();

                    errors.put((String)key, errorCode);
                }
            }

            if(mDelegate != null)
                mDelegate.cloudAgentDidRegisterPurchaseList(this, r.getPurchaseList(), errors);
        }else if(request instanceof CloudPurchaseRequest){
            CloudPurchaseRequest r = (CloudPurchaseRequest) request;

            // The receipt, type, store and dates come from the nested purchase_info dictionary,
            // while product_id is read from the top level of the reply.
            HashMap d = NSDictionary.getDictionaryForKey(r.getDataDict(), "purchase_info");
            final String productID = NSDictionary.getStringForKey(r.getDataDict(), "product_id");

            final String receipt = NSDictionary.getStringForKey(d, "receipt");
            final String type = NSDictionary.getStringForKey(d, "type");
            final String store = NSDictionary.getStringForKey(d, "store");

            // The fourth argument, "cloud", records where this purchase info came from, matching
            // the "cloud" source set on reviews and marks.
            PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, type, store, "cloud");
            purchaseInfo.setPurchaseDate(NSDictionary.getDateForKey(d, "created_at"));
            purchaseInfo.setExpiredDate(NSDictionary.getDateForKey(d, "expired_at"));

            if(mDelegate != null)
                mDelegate.cloudAgentDidInquirePurchaseInfoForItem(this, purchaseInfo, productID, r.getItem());
        }else if(request instanceof CloudLocationRequest){
            CloudLocationRequest r = (CloudLocationRequest) request;

            // A missing location or volume reads as 0. The updated date has no default.
            final long location = NSDictionary.getNumberForKey(r.getDataDict(), "location", 0).longValue();
            final long volume = NSDictionary.getNumberForKey(r.getDataDict(), "volume", 0).longValue();
            final Date updatedDate = NSDictionary.getDateForKey(r.getDataDict(), "updated_at");

            if(mDelegate != null)
                mDelegate.cloudAgentDidInquireRecentLocationForItem(this, location, volume, updatedDate, r.getItem(), r.getEpisode());
        }else if(request instanceof CloudReviewRequest){
            CloudReviewRequest r = (CloudReviewRequest) request;

            PapyrusReview review = new PapyrusReview();
            // A missing review text becomes an empty string, and the review is tagged with the
            // "cloud" source.
            review.setText(NSDictionary.getStringForKey(r.getDataDict(), "review", ""));
            review.setSource("cloud");

            if(mDelegate != null)
                mDelegate.cloudAgentDidInquireReviewForItem(this, review, r.getItem());
        }else if(request instanceof CloudReviewRegisterRequest){
            CloudReviewRegisterRequest r = (CloudReviewRegisterRequest) request;

            // The caller's own review object is modified in place: after a successful save its
            // source becomes "cloud".
            r.getReview().setSource("cloud");

            if(mDelegate != null)
                mDelegate.cloudAgentDidSaveReviewForItem(this, r.getReview(), r.getItem());
        }else if(request instanceof CloudLocationRegisterRequest){
            CloudLocationRegisterRequest r = (CloudLocationRegisterRequest) request;

            // Only updated_at comes from the reply; location and volume are echoed from the values
            // the request sent.
            final Date updatedDate = NSDictionary.getDateForKey(r.getDataDict(), "updated_at");

            if(mDelegate != null)
                mDelegate.cloudAgentDidSaveRecentLocationForItem(this, r.getLocation(), r.getVolume(), updatedDate, r.getItem(), r.getEpisode());
        }else if(request instanceof CloudMarkListRequest){
            CloudMarkListRequest r = (CloudMarkListRequest) request;

            // The mark list version is handed to the delegate alongside the parsed marks.
            final Number markListVersion = NSDictionary.getNumberForKey(r.getDataDict(), "mark_list_version");

            ArrayList<PapyrusMark> marks = new ArrayList<>();

            for(HashMap d : NSDictionary.<HashMap>getSafeArrayForKey(r.getDataDict(), "marks")){
                final String markType = NSDictionary.getStringForKey(d, "type");

                // The mark's concrete class is chosen by PapyrusBook from the type string. The
                // checks below fill in only the fields that class supports.
                PapyrusMark mark = PapyrusBook.createMarkForType(markType);
                mark.setLocation(NSDictionary.getNumberForKey(d, "location", 0).longValue());
                mark.setLength(NSDictionary.getNumberForKey(d, "length", 0).longValue());
                mark.setVolume(NSDictionary.getNumberForKey(d, "volume", 0).longValue());
                // A missing marked_time falls back to the current time, and a missing preview text
                // to an empty string.
                mark.setMarkedTime(NSDictionary.getDateForKey(d, "marked_time", new Date()));
                mark.setPreviewText(NSDictionary.getStringForKey(d, "preview_text", ""));
                mark.setSource("cloud");

                // Colour and note apply only to a mark that is both a reading mark and a
                // highlight. A missing colour reads as index 0.
                if(mark instanceof PapyrusReadingMark && mark instanceof PapyrusHighlight){
                    PapyrusHighlight highlight = (PapyrusHighlight)mark;
                    highlight.setColorIndex(NSDictionary.getNumberForKey(d, "color", 0).intValue());
                    highlight.setNoteText(NSDictionary.getStringForKey(d, "note_text"));
                }

                // Input marks carry a states dictionary, a question and a right-answer flag.
                // Object marks and group marks are checked only inside this branch, so they
                // receive their id or group only when they are also input marks.
                if(mark instanceof PapyrusInputMark){
                    PapyrusInputMark inputMark = (PapyrusInputMark) mark;
                    inputMark.setStatesDict(NSDictionary.getDictionaryForKey(d, "states_dict"));
                    inputMark.setQuestion(NSDictionary.getStringForKey(d, "question"));
                    inputMark.setRightAnswer(NSDictionary.getBoolForKey(d, "right_answer"));

                    if(mark instanceof PapyrusObjectMark){
                        PapyrusObjectMark markObject = (PapyrusObjectMark) mark;
                        markObject.setIdentifier(NSDictionary.getStringForKey(d, "id"));
                    }

                    if(mark instanceof PapyrusGroupMark){
                        PapyrusGroupMark markGroup = (PapyrusGroupMark) mark;
                        markGroup.setGroup(NSDictionary.getStringForKey(d, "group"));
                    }
                }

                // Section marks are checked independently of input marks and take their identifier
                // from the same "id" key that object marks use.
                if(mark instanceof PapyrusSectionMark){
                    PapyrusSectionMark sectionMark = (PapyrusSectionMark) mark;
                    sectionMark.setIdentifier(NSDictionary.getStringForKey(d, "id"));
                }

                marks.add(mark);
            }

            if(mDelegate != null)
                mDelegate.cloudAgentDidInquireMarksForItem(this, marks, r.getItem(), markListVersion.intValue());
        }else if(request instanceof CloudMarkListRegisterRequest){
            CloudMarkListRegisterRequest r = (CloudMarkListRegisterRequest) request;

            final Number markListVersion = NSDictionary.getNumberForKey(r.getDataDict(), "mark_list_version");

            // The caller's mark objects are tagged "cloud" in place once the server accepts them.
            // The version reported comes from the reply, not the version that was sent.
            for(PapyrusMark mark : r.getMarks()){
                mark.setSource("cloud");
            }

            if(mDelegate != null)
                mDelegate.cloudAgentDidSaveMarksForItem(this, r.getMarks(), r.getItem(), markListVersion.intValue());
        }else if(request instanceof CloudStepListRequest){
            CloudStepListRequest r = (CloudStepListRequest) request;

            final Number stepListVersion = NSDictionary.getNumberForKey(r.getDataDict(), "step_list_version");

            // Steps are keyed by their identifier, so two entries with the same identifier leave
            // only the later one. Missing numeric fields read as 0.
            HashMap<String, PapyrusReadingStep> steps = new HashMap<>();

            for(HashMap d : NSDictionary.<HashMap>getSafeArrayForKey(r.getDataDict(), "steps")){
                final String identifier = NSDictionary.getStringForKey(d, "identifier");
                PapyrusReadingStep step = new PapyrusReadingStep(identifier);

                step.setLocation(NSDictionary.getNumberForKey(d, "location", 0).longValue());
                step.setLength(NSDictionary.getNumberForKey(d, "length", 0).longValue());
                step.setPosition(NSDictionary.getNumberForKey(d, "position", 0).longValue());

                steps.put(identifier, step);
            }

            if(mDelegate != null)
                mDelegate.cloudAgentDidInquireReadingStepsForItem(this, steps, r.getItem(), stepListVersion.intValue());
        }else if(request instanceof CloudStepListRegisterRequest){
            CloudStepListRegisterRequest r = (CloudStepListRegisterRequest) request;

            // The saved steps are echoed from the request, and only the new version number is
            // taken from the reply.
            final Number stepListVersion = NSDictionary.getNumberForKey(r.getDataDict(), "step_list_version");

            if(mDelegate != null)
                mDelegate.cloudAgentDidSaveReadingStepsForItem(this, r.getSteps(), r.getItem(), stepListVersion.intValue());
        }else if(request instanceof CloudActionRecordRequest){
            CloudActionRecordRequest r = (CloudActionRecordRequest) request;

            if(mDelegate != null)
                mDelegate.cloudAgentDidRecordActionForItem(this, r.getAction(), r.getItem());
        }else if(request instanceof CloudUserInfoRequest){
            CloudUserInfoRequest r = (CloudUserInfoRequest) request;

            // Only name and email are read from the reply into a fresh UserInfo.
            UserInfo userInfo = new UserInfo();
            userInfo.setName(NSDictionary.getStringForKey(r.getDataDict(), "name"));
            userInfo.setEmail(NSDictionary.getStringForKey(r.getDataDict(), "email"));

            if(mDelegate != null)
                mDelegate.cloudAgentDidInquireUserInfo(this, userInfo);
        }else if(request instanceof CloudUserInfoRegisterRequest){
            CloudUserInfoRegisterRequest r = (CloudUserInfoRegisterRequest) request;

            if(mDelegate != null)
                mDelegate.cloudAgentDidSaveUserInfo(this, r.getUserInfo());
        }else if(request instanceof CloudProfileImageRegisterRequest){
            CloudProfileImageRegisterRequest r = (CloudProfileImageRegisterRequest) request;

            if(mDelegate != null)
                mDelegate.cloudAgentDidSaveProfileImage(this, r.getProfileImage());
        }else if(request instanceof CloudUserDataRequest){
            CloudUserDataRequest r = (CloudUserDataRequest) request;

            // The nested data dictionary is passed through as-is, together with the identifier the
            // request asked for.
            HashMap userData = NSDictionary.getDictionaryForKey(r.getDataDict(), "data");

            if(mDelegate != null)
                mDelegate.cloudAgentDidInquireUserDataForIdentifier(this, userData, r.getIdentifier());
        }else if(request instanceof CloudUserDataRegisterRequest){
            CloudUserDataRegisterRequest r = (CloudUserDataRegisterRequest) request;

            if(mDelegate != null)
                mDelegate.cloudAgentDidSaveUserDataForIdentifier(this, r.getUserData(), r.getIdentifier());
        }else if(request instanceof CloudInquiryRegisterRequest){
            CloudInquiryRegisterRequest r = (CloudInquiryRegisterRequest) request;

            if(mDelegate != null)
                mDelegate.cloudAgentDidSendInquiry(this, r.getInquiry());
        }
    }

    /*
     **
     ** 문제가 발생했을때 불리운다.
     **
     */
    @Override
    public void connectionDidFailWithError(NSURLConnection conn, int error) {
        // A null lookup means the connection has no entry, as after cancelRequestsForItem removed
        // it, and then nothing is reported.
        CloudRequest request = getRequestForConnection(conn);

        if(request instanceof CloudFileRequest){
            CloudFileRequest r = (CloudFileRequest) request;

            // The open temp file is closed before reporting. A file request reports
            // BaseKit.NetworkError rather than the connection's own code.
            FileHandle.closeFile(r.getFileHandle());

            didFailToRequestWithError(r, BaseKit.NetworkError);

            // The entry is removed and only then is the run loop stopped. After this, late
            // callbacks for the connection find no request.
            removeRequestForConnection(conn);
            stopRunLoopForRequest(r);
        }else if(request != null){
            didFailToRequestWithError(request, error);

            removeRequestForConnection(conn);
            stopRunLoopForRequest(request);
        }
    }

    /*
     **
     ** Connection의 로딩이 끝났을때 불리운다.
     **
     */
    @Override
    public void connectionDidFinishLoading(NSURLConnection conn) {
        // Finishing takes one of three paths. A file request either switches to a stream for a
        // remote transfer or completes its local download, a data request parses its collected
        // bytes, and any other request reports success directly.
        CloudRequest request = getRequestForConnection(conn);

        if(request instanceof CloudFileRequest){
            CloudFileRequest r = (CloudFileRequest) request;

            // For a remote transfer, the collected body bytes hold a URL rather than file content.
            // That URL's scheme chooses between the HTTP/HTTPS and FTP stream builders.
            if(r.isRemoteTransfer()){
                Uri URL = NSURL.getURLWithString(NSString.getStringWithByteArray(r.getRemoteURL()));
                NSStream stream = null;

                if(NSURL.isEqualToScheme(URL, "http") ||
                        NSURL.isEqualToScheme(URL, "https")) {

                    // The bytes already received are passed as the seek offset for the new stream.
                    stream = getHttpStreamToDownloadFileWithURL(URL, r.getReceivedSize());
                }else if(NSURL.isEqualToScheme(URL, "ftp")){

                    stream = getFtpStreamToDownloadFileWithURL(URL, r.getReceivedSize());
                }

                // The stream is scheduled on the same run loop the connection used, so the worker
                // operation keeps running. The request is then filed under the stream before the
                // connection key is removed, so it never drops out of mRequests in between.
                stream.setDelegate(this);
                stream.scheduleInRunLoop(r.getRunLoop());
                stream.open();

                // 서버자료기지에서 파일을 가져오는 스트림을 요청객체에 보관한다.
                setRequestForStream(r, stream);

                // 바로 직전에 Connection에 할당해준 요청객체를 제거한다.
                removeRequestForConnection(conn);
            }else{
                // The temp file is closed before it is moved, and the delegate is notified only
                // after the move, so didFinishDownloadForRequest reads the file from its final
                // path.
                FileHandle.closeFile(r.getFileHandle());
                BKFileManager.moveItemAtPath(r.getTempPath(), r.getPath());

                didFinishDownloadForRequest(r);

                removeRequestForConnection(conn);
                stopRunLoopForRequest(r);
            }
        }else if(request instanceof CloudDataRequest){
            CloudDataRequest r = (CloudDataRequest) request;

            // buildData turns the collected bytes into the request's data dictionary or array.
            // When it fails, the request is reported with error 501 and never reaches
            // didFinishToRequest.
            if(r.buildData() == false){
                didFailToRequestWithError(r, 501);
            }else{
                didFinishToRequest(r);
            }

            // Both outcomes share the same cleanup: remove the entry, then stop the run loop.
            removeRequestForConnection(conn);
            stopRunLoopForRequest(r);
        }else if(request != null){
            didFinishToRequest(request);

            removeRequestForConnection(conn);
            stopRunLoopForRequest(request);
        }
    }

    /*
     **
     ** Connection쪽에서 Data를 받았을때 불리운다.
     **
     */
    @Override
    public void connectionDidReceiveData(NSURLConnection conn, byte[] data, int length) {
        // Incoming bytes either extend the remote URL buffer, go into the temp file, or are
        // appended to a data request's body. Data for an unknown connection is ignored.
        CloudRequest request = getRequestForConnection(conn);

        if(request instanceof CloudFileRequest){
            CloudFileRequest r = (CloudFileRequest) request;

            if(r.isRemoteTransfer()){
                // Only the first length bytes of the data array are used, appended one at a time
                // to the request's URL buffer.
                ArrayList<Byte> remoteURL = r.getRemoteURL();
                for(int i=0; i < length; i++)
                    remoteURL.add(data[i]);
            }else{
                // The received size grows by exactly the bytes written. For example, 1000 already
                // received plus a 500-byte chunk gives 1500.
                FileHandle.writeData(r.getFileHandle(), data, 0, length);
                r.setReceivedSize(r.getReceivedSize() + (long)length);

                didReceiveDataForRequest(r);
            }
        }else if(request instanceof CloudDataRequest){
            CloudDataRequest r = (CloudDataRequest) request;

            // 해당한 자료를 더붙인다.
            if(length > 0)
                r.appendData(data, length);
        }
    }

    /*
     **
     ** 서버로부터 응답을 받았을때 불리운다.
     **
     */
    @Override
    public void connectionDidReceiveResponse(NSURLConnection conn, NSURLResponse response) {
        // Checks the status before any body arrives, and for file requests sets up the temp file
        // and size tracking that the data callbacks rely on.
        CloudRequest request = getRequestForConnection(conn);

        final int statusCode = response.getStatusCode();

        if(BaseKit.isDebuggable()){
            Log.d("CloudAgent", String.format("statusCode: %d", statusCode));
            Log.d("CloudAgent", String.format("pathForURL: %s", request.getPathForURL()));
        }

        // Any status other than 200, including other 2xx codes, fails the request with the status
        // itself as the error code, so a 404 reply reaches the delegate as error 404. The entry is
        // removed and the run loop stopped before returning.
        if(statusCode != 200){
            if(request != null){
                didFailToRequestWithError(request, statusCode);

                removeRequestForConnection(conn);
                stopRunLoopForRequest(request);
            }
            return;
        }

        if(request instanceof CloudFileRequest){
            CloudFileRequest r = (CloudFileRequest) request;
            HashMap<String, String> headerFields = response.getAllHeaderFields();

            // The Content-Transfer-Type header sets the transfer type, which decides whether
            // isRemoteTransfer treats the body as a URL.
            r.setTransferType(headerFields.get("Content-Transfer-Type"));
            // The temp file is opened for updating, and its current size becomes the starting
            // received size, so bytes left from an earlier attempt are counted.
            r.setFileHandle(FileHandle.getFileHandleForUpdatingAtPath(r.getTempPath()));
            r.setReceivedSize(BKFileManager.getFileSizeAtPath(r.getTempPath()));

            if(r.isRemoteTransfer()){
                // For a remote transfer, the body is only a URL, so the expected size comes from
                // the Remote-Content-Length header.
                r.setFileSize(NSString.longValue(headerFields.get("Remote-Content-Length")));
            }else{
                final String contentLength = headerFields.get("Content-Length");

                // The total size is the bytes already in the temp file plus this reply's
                // Content-Length. For example, a 1000-byte temp file and a Content-Length of 500
                // give a file size of 1500.
                r.setFileSize(r.getReceivedSize() + NSString.longValue(contentLength));

                //다운로딩이 시작된다는것을 알린다.
                willStartDownloadForRequest(r);
            }

            final String contentDisposition = headerFields.get("Content-Disposition");

            if(contentDisposition != null){
                // Group 1 of the pattern takes everything after filename=. For example,
                // "attachment; filename=a.jpg" yields "a.jpg". Without a match, the request keeps
                // its previous filename.
                String filename = NSString.searchStringWithPattern(contentDisposition, "attachment;[ \\t]*filename=(.+)", 1);
                if(filename != null){
                    r.setFilename(filename);
                }
            }
        }
    }

    private NSStream getFtpStreamToDownloadFileWithURL (Uri URL, long seek) {
        return null;
    }

    private NSStream getHttpStreamToDownloadFileWithURL(Uri URL, long seek) {
        return null;
    }

    /*
     **
     ** Stream을 통하여 받은 자료를 처리한다.
     ** 이때 스트림이 FTP나 HTTP와 같은 특정한 프로토콜인지에 따라 처리방법이 달라지게 된다.
     **
     */
    @Override
    public void streamHandleEvent(NSStream stream, NSStream.Event eventCode) {
        // The request is found by the stream that fired. The input stream is then found again
        // through the request by a reverse scan of mRequests.
        final CloudFileRequest request = (CloudFileRequest) getRequestForStream(stream);
        NSInputStream inputStream = (NSInputStream) getStreamForRequest(request);

        switch (eventCode) {
            case HasBytesAvailable:
                // The first readable event marks the download as started. For an HTTP stream, the
                // total size becomes the bytes already received plus the stream's Content-Length.
                if(request.isDownloadStarted() == false){
                    if(stream instanceof HttpStream){
                        // HTTP 스트림의 경우에는 자료크기를 얻어낸다.
                        HttpStream httpStream = (HttpStream) stream;
                        String contentLength = httpStream.getHeaderField("Content-Length");
                        if(contentLength != null)
                            request.setFileSize(request.getReceivedSize() + NSString.longValue(contentLength));
                    }

                    // 다운로드가 시작된다는것을 알린다.
                    willStartDownloadForRequest(request);
                    // 다운로드가 시작되였음을 표시한다.
                    request.setDownloadStarted(true);
                }

                // Each event reads at most one 32768-byte chunk. Further data arrives with later
                // HasBytesAvailable events.
                byte[] buffer = new byte[32768];
                int length = inputStream.read(buffer, 32768);
                // A read of 0 bytes just waits for the next event. A negative result skips the
                // break and falls through to the error and end handling below.
                if(length >= 0){
                    if(length > 0){
                        // 스트림으로부터 얻은 데기때를 자료화일에 써넣는다.
                        FileHandle.writeData(request.getFileHandle(), buffer, 0, length);
                        // The received size grows by the bytes written for this chunk, keeping it
                        // in step with the temp file's length.
                        request.setReceivedSize(request.getReceivedSize() + (long)length);

                        // Data Received
                        didReceiveDataForRequest(request);
                    }
                    break;
                }
                // 읽기에 실패하면 오류처리로 넘어간다.
            case ErrorOccurred:
                // 뒤의 EndEncount가 실행될 수 있도록 특별히 처리를 해주지 않는다.
            case EndEncountered:
                // Both ending paths first take the stream off the run loop and close it, so it
                // fires no further events.
                inputStream.removeFromRunLoop(request.getRunLoop());
                inputStream.close();

                // Only a clean end moves the temp file to the final path and reports success. An
                // error or failed read closes the file and reports BaseKit.NetworkError, and the
                // temp file stays where it is.
                if(eventCode == NSStream.Event.EndEncountered){
                    // 자료화일을 닫는다.
                    FileHandle.closeFile(request.getFileHandle());

                    // temp화일을 target화일로 변경하여준다.
                    BKFileManager.moveItemAtPath(request.getTempPath(), request.getPath());

                    // 다운로딩이 끝났다.
                    didFinishDownloadForRequest(request);
                }else{ // 오류가 발생했거나 읽기에 실패했다.
                    // 자료화일을 닫는다.
                    FileHandle.closeFile(request.getFileHandle());

                    // 다운로딩에 실패된다.
                    didFailToDownloadForRequestWithError(request, BaseKit.NetworkError);
                }

                // The stream entry is dropped before the run loop is stopped, which ends the
                // worker operation for this request.
                removeRequestForStream(inputStream);
                stopRunLoopForRequest(request);
                break;
            default:
                break;
        }

    }

    /**
     * Each public request method follows this pattern: build the request, attach the delegate's
     * session (null without a delegate), the settings and this agent's identifier, then queue it.
     * Results arrive later on the matching delegate callback.
     */
    public void inquireRecentLocationForItem(CloudItem item, String episode) {
        CloudLocationRequest request = new CloudLocationRequest(item, episode);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void inquireReviewForItem(CloudItem item) {
        CloudReviewRequest request = new CloudReviewRequest(item);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void inquireAppList() {
        CloudAppListRequest request = new CloudAppListRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * The version is passed into the request as given; the reply is parsed from its devices array.
     */
    public void inquireDeviceListWithVersion(int version) {
        CloudDeviceListRequest request = new CloudDeviceListRequest(version);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * This item list request has no filter, so its results come back through the callback that
     * carries the item list version.
     */
    public void inquireItemListWithVersion(int version, boolean favorite) {
        CloudItemListRequest request = new CloudItemListRequest(version, favorite);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void inquireProfileImage() {
        CloudProfileImageRequest request = new CloudProfileImageRequest();
        // The profile image is downloaded into profile.jpg in the cache directory. Bytes go first
        // to profile.jpg.tmp, which is moved into place only when the download completes.
        String path = String.format("%s/%s", BaseKit.getPathForCacheDirectory(), "profile.jpg");
        String tempPath = NSString.getStringByAppendingString(path, ".tmp");

        // 임시 화일이 없으면 비여있는 화일을 만들어준다.
        if(BKFileManager.fileExistsAtPath(tempPath) == false){
            // The parent directory and an empty temp file are created only when the temp file does
            // not exist. connectionDidReceiveResponse then opens it for updating and reads its
            // size, starting at 0 for a new file. An existing temp file is kept, and its size
            // becomes the starting received size.
            BKFileManager.createDirectoryAtPath(NSString.getStringByDeletingLastPathComponent(tempPath), true);
            BKFileManager.createFileAtPath(tempPath, null);
        }

        request.setPath(path);
        request.setTempPath(tempPath);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void inquireReadingStepsForItem(CloudItem item, int version) {
        CloudStepListRequest request = new CloudStepListRequest(item, version);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void inquireMarksForItem(CloudItem item, int version) {
        CloudMarkListRequest request = new CloudMarkListRequest(item, version);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void inquirePurchaseInfoForItem(CloudItem item) {
        CloudPurchaseRequest request = new CloudPurchaseRequest(item);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void inquireUserInfo() {
        CloudUserInfoRequest request = new CloudUserInfoRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void inquireUserDataForIdentifier(String identifier) {
        CloudUserDataRequest request = new CloudUserDataRequest(identifier);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void inquireItemListWithFilter(String filter) {
        // Filtered item list results come back through the callback that carries the filter, with
        // no version number.
        CloudItemListRequest request = new CloudItemListRequest(filter);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void inquireAppListWithFilter(String filter) {

    }

    public void inquireDevice(CloudDevice device) {
        // The device's data is read from the top level of the reply dictionary into a fresh
        // CloudDevice.
        CloudDeviceInquireRequest request = new CloudDeviceInquireRequest(device);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * No session is attached here, unlike most requests; the same holds for registerViaChannel and
     * resetPasswordForEmail. A successful reply produces the CloudSession that later requests use
     * through the delegate.
     */
    public void loginViaChannel(String channel, HashMap<String, Object> credentials) {
        CloudLoginRequest request = new CloudLoginRequest(channel, credentials);
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void recordActionForItem(String action, CloudItem item) {
        // The constructor takes the item first and the action second, the reverse of this method's
        // parameter order.
        CloudActionRecordRequest request = new CloudActionRecordRequest(item, action);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void registerDevice(CloudDevice device) {
        CloudDeviceRegisterRequest request = new CloudDeviceRegisterRequest(device);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void unregisterDevice(CloudDevice device) {
        CloudDeviceUnregisterRequest request = new CloudDeviceUnregisterRequest(device);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void registerPurchaseList(HashMap<String, PurchaseInfo> purchaseList) {
        // The reply's per-key error codes come back next to the submitted purchase list in
        // cloudAgentDidRegisterPurchaseList.
        CloudPurchaseListRegisterRequest request = new CloudPurchaseListRegisterRequest(purchaseList);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    public void registerViaChannel(String channel, HashMap<String, Object> credentials) {
        CloudRequest request = new CloudRegisterRequest(channel, credentials);
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);
        sendRequest(request);
    }

    /**
     * Returns the settings fetched in the constructor to the shared store. Requests that are still
     * queued keep using getSettings, which falls back to these settings when no delegate is set.
     */
    public void release() {
        AppSettings.releaseMainSettings(mAppSettings);
    }

    public void requestToActivate() {
        CloudActivateRequest request = new CloudActivateRequest();
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void resetPasswordForEmail(String email) {
        CloudPasswordResetRequest request = new CloudPasswordResetRequest(email);
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void saveMarksForItem(ArrayList<PapyrusMark> marks, CloudItem item, int version) {
        // Marks are saved against the given version. On success the same mark objects are tagged
        // "cloud" and reported with the server's new version.
        CloudMarkListRegisterRequest request = new CloudMarkListRegisterRequest(item, marks, version);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void saveProfileImage(UIImage image) {
        CloudProfileImageRegisterRequest request = new CloudProfileImageRegisterRequest(image);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void saveReadingStepsForItem(HashMap<String, PapyrusReadingStep> steps, CloudItem item, int version) {
        CloudStepListRegisterRequest request = new CloudStepListRegisterRequest(item, steps, version);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void saveRecentLocationForItem(long location, long volume, CloudItem item, String episode) {
        // The location and volume stored in the request are echoed back on success along with the
        // server's updated date.
        CloudLocationRegisterRequest request = new CloudLocationRegisterRequest(item, episode, location, volume);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void saveReviewForItem(PapyrusReview review, CloudItem item) {
        CloudReviewRegisterRequest request = new CloudReviewRegisterRequest(item, review);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void saveUserDataForIdentifier(HashMap<String, Object> userData, String identifier) {
        CloudUserDataRegisterRequest request = new CloudUserDataRegisterRequest(identifier, userData);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void saveUserInfo(UserInfo userInfo) {
        CloudUserInfoRegisterRequest request = new CloudUserInfoRegisterRequest(userInfo);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void sendInquiry(UserInquiry inquiry) {
        CloudInquiryRegisterRequest request = new CloudInquiryRegisterRequest(inquiry);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    public void verifyUserForChannel(String channel, HashMap<String, Object> credentials) {
        // Unlike login and register, verification does attach the current session. Success echoes
        // the channel and credentials back unchanged.
        CloudVerifyRequest request = new CloudVerifyRequest(channel, credentials);
        request.setSession(getSession());
        request.setSettings(getSettings());
        request.setAppID(mIdentifier);

        sendRequest(request);
    }

    /**
     * Cancels every tracked request that reports itself related to the item, whether it is still
     * on its connection or already on a stream. It tears down the transport, closes and deletes
     * any temp file, stops the run loop and drops the entry. No delegate callback is made for
     * cancelled requests.
     */
    public void cancelRequestsForItem(CloudItem item) {
        synchronized (mRequests){
            // The keys are copied first so entries can be removed from mRequests while looping.
            ArrayList<Object> keys = new ArrayList<Object>(mRequests.keySet());

            for(Object key : keys){
                CloudRequest request = mRequests.get(key);

                // Relatedness is decided by each request type, so requests with no item, such as
                // login, are never cancelled here.
                if(request.isRelatedToItem(item)){
                    if(key instanceof NSURLConnection){
                        NSURLConnection connection = (NSURLConnection) key;
                        // The connection is unscheduled from its run loop before cancel so it
                        // delivers no further callbacks into the loop that is about to stop.
                        connection.unscheduleFromRunLoop(request.getRunLoop());
                        connection.cancel();
                    }

                    if(key instanceof NSStream){
                        NSStream stream = (NSStream) key;
                        stream.removeFromRunLoop(request.getRunLoop());
                        stream.close();
                    }

                    if(request instanceof CloudFileRequest){
                        CloudFileRequest fileRequest = (CloudFileRequest) request;
                        // The file handle is closed only if it was opened, which happens once a
                        // 200 response arrives. The temp file is deleted in either case, so a
                        // later download of the same path starts from zero bytes.
                        if(fileRequest.getFileHandle() != null)
                            FileHandle.closeFile(fileRequest.getFileHandle());
                        BKFileManager.removeItemAtPath(fileRequest.getTempPath());
                    }

                    // Stopping the run loop lets the worker operation blocked in NSRunLoop.run()
                    // return.
                    stopRunLoopForRequest(request);

                    mRequests.remove(key);
                }
            }
        }
    }

    /*
     **
     ** 이 함수는 특정한 요청에 해당한 콘넥션을 얻기 위해서 쓰인다.
     **
     */
    private NSURLConnection getConnectionForRequest(CloudRequest request) {
        // A linear scan matches the request by identity, not equals, and checks connection keys
        // only, returning the first match or null.
        synchronized (mRequests) {
            for (Object object : mRequests.keySet()) {
                if (object instanceof NSURLConnection) {
                    NSURLConnection conn = (NSURLConnection) object;
                    if (mRequests.get(object) == request) {
                        return conn;
                    }
                }
            }
        }
        return null;
    }

    /*
     **
     ** 이 함수는 특정한 요청에 해당한 스트림을 얻기 위해서 쓰인다.
     **
     */
    private NSStream getStreamForRequest(CloudRequest request) {
        // The same identity scan over stream keys. streamHandleEvent uses it to recover the input
        // stream from the request.
        synchronized (mRequests) {
            for (Object object : mRequests.keySet()) {
                if (object instanceof NSStream) {
                    NSStream stream = (NSStream) object;
                    if (mRequests.get(object) == request) {
                        return stream;
                    }
                }
            }
        }
        return null;
    }

    /*
     **
     ** 이 함수는 Connection에 할당된 요청객체를 얻기 위해서 쓰인다.
     **
     */
    private CloudRequest getRequestForConnection(NSURLConnection conn) {
        synchronized (mRequests) {
            // Null when the connection has no entry, for example after a failure, finish or cancel
            // has removed it.
            return mRequests.get(conn);
        }
    }

    /*
     **
     ** 이 함수는 Stream에 할당된 요청객체를 얻기 위해서 쓰인다.
     **
     */
    private CloudRequest getRequestForStream(NSStream stream) {
        synchronized (mRequests) {
            return mRequests.get(stream);
        }
    }

    private void removeRequestForConnection(NSURLConnection conn) {
        synchronized (mRequests) {
            mRequests.remove(conn);
        }
    }

    private void removeRequestForStream(NSStream stream) {
        synchronized (mRequests) {
            mRequests.remove(stream);
        }
    }

    /*
     **
     ** 요청을 보낸다.
     **
     */
    private void sendRequest(final CloudRequest request){
        // All setup runs on the queue's worker thread, so the run loop recorded below belongs to
        // that thread.
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // connection.start() follows only after the run loop has been recorded and the
                // connection registered below.
                NSURLConnection connection = new NSURLConnection(request.getURLRequest(), CloudAgent.this, false);

                // The run loop is recorded before registration. cancelRequestsForItem and
                // stopRunLoopForRequest read it from the request once the request is visible in
                // the map.
                request.setRunLoop(NSRunLoop.getCurrentRunLoop());

                // The connection is registered before it starts, so the first callback can already
                // find its request in mRequests.
                setRequestForConnection(request, connection);

                connection.scheduleInRunLoop(request.getRunLoop());
                connection.start();

                // Keeps this worker thread servicing the connection, and later any stream, until
                // one of the finish, failure or cancel paths stops the loop.
                NSRunLoop.run();
            }
        };

        mOperationQueue.addOperation(operation);
    }

    /*
     **
     ** 이 함수는 Connection에 요청객체를 할당하기 위해서 쓰인다.
     **
     */
    private void setRequestForConnection(CloudRequest request, NSURLConnection connection) {
        synchronized (mRequests) {
            // Keyed by the connection object, so each connection maps to at most one request.
            mRequests.put(connection, request);
        }
    }

    /*
     **
     ** 이 함수는 Stream에 요청객체를 할당하기 위해서 쓰인다.
     **
     */
    private void setRequestForStream(CloudRequest request, NSStream stream) {
        synchronized (mRequests) {
            mRequests.put(stream, request);
        }
    }

    private void stopRunLoopForRequest(CloudRequest request) {
        // Needs the run loop that sendRequest stored on the request.
        request.getRunLoop().stop();
    }

    private AppSettings getSettings() {
        // The delegate's settings take priority; the settings fetched in the constructor are used
        // only while no delegate is set.
        return mDelegate != null ? mDelegate.getSettingsForCloudAgent(this) : mAppSettings;
    }

    private CloudSession getSession() {
        // Without a delegate, requests are sent with a null session.
        return mDelegate != null ? mDelegate.getSessionForCloudAgent(this) : null;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Receives one success or failure call per finished request, matched to the request type. It
     * also supplies the session and settings that each public request method reads on the caller's
     * thread while building a request.
     */
    public interface Delegate {
        void cloudAgentDidRegisterViaChannel(CloudAgent agent, String channel, HashMap<String, Object> credentials);
        void cloudAgentDidFailToRegisterViaChannelWithError(CloudAgent agent, String channel, int error);

        void cloudAgentDidLoginViaChannel(CloudAgent agent, String channel, CloudSession session);
        void cloudAgentDidFailToLoginViaChannelWithError(CloudAgent agent, String channel, int error);

        void cloudAgentDidVerifyUserForChannel(CloudAgent agent, String channel, HashMap<String, Object> credentials);
        void cloudAgentDidFailToVerifyUserForChannelWithError(CloudAgent agent, String channel, int error);

        void cloudAgentDidRequestToActivate(CloudAgent agent);
        void cloudAgentDidFailToRequestToActivateWithError(CloudAgent agent, int error);

        void cloudAgentDidResetPasswordForEmail(CloudAgent agent, String email);
        void cloudAgentDidFailToResetPasswordForEmailWithError(CloudAgent agent, String email, int error);

        void cloudAgentDidInquireDeviceList(CloudAgent agent, ArrayList<CloudDevice> deviceList);
        void cloudAgentDidFailToInquireDeviceListWithError(CloudAgent agent, int error);

        void cloudAgentDidRegisterDevice(CloudAgent agent, CloudDevice device);
        void cloudAgentDidFailToRegisterDeviceWithError(CloudAgent agent, CloudDevice device, int error);

        void cloudAgentDidUnregisterDevice(CloudAgent agent, CloudDevice device);
        void cloudAgentDidFailToUnregisterDeviceWithError(CloudAgent agent, CloudDevice device, int error);

        void cloudAgentDidInquireDevice(CloudAgent agent, CloudDevice device, String status);
        void cloudAgentDidFailToInquireDeviceWithError(CloudAgent agent, CloudDevice device, int error);

        void cloudAgentDidInquireAppList(CloudAgent agent, ArrayList<String> appList);
        void cloudAgentDidFailToInquireAppListWithError(CloudAgent agent, int error);

        void cloudAgentDidInquireItemList(CloudAgent agent, ArrayList<CloudItem> itemList, int itemListVersion);
        void cloudAgentDidFailToInquireItemListWithError(CloudAgent agent, int error);

        void cloudAgentDidRegisterPurchaseList(CloudAgent agent, HashMap<String, PurchaseInfo> purchaseList, HashMap<String, Integer> errors);
        void cloudAgentDidFailToRegisterPurchaseListWithError(CloudAgent agent, HashMap<String, PurchaseInfo> purchaseList, int error);

        void cloudAgentDidInquirePurchaseInfoForItem(CloudAgent agent, PurchaseInfo purchaseInfo, String product, CloudItem item);
        void cloudAgentDidFailToInquirePurchaseInfoForItemWithError(CloudAgent agent, CloudItem item, int error);

        void cloudAgentDidInquireRecentLocationForItem(CloudAgent agent, long location, long volume, Date date, CloudItem item, String episode);
        void cloudAgentDidFailToInquireRecentLocationForItemWithError(CloudAgent agent, CloudItem item, String episode, int error);

        void cloudAgentDidInquireReviewForItem(CloudAgent agent, PapyrusReview review, CloudItem item);
        void cloudAgentDidFailToInquireReviewForItemWithError(CloudAgent agent, CloudItem item, int error);

        void cloudAgentDidInquireUserInfo(CloudAgent agent, UserInfo userInfo);
        void cloudAgentDidFailToInquireUserInfoWithError(CloudAgent agent, int error);

        void cloudAgentDidInquireUserDataForIdentifier(CloudAgent agent, HashMap<String, Object> userData, String identifier);
        void cloudAgentDidFailToInquireUserDataForIdentifierWithError(CloudAgent agent, String identifier, int error);

        void cloudAgentDidInquireProfileImage(CloudAgent agent, UIImage profileImage);
        void cloudAgentDidFailToInquireProfileImageWithError(CloudAgent agent, int error);

        void cloudAgentDidInquireReadingStepsForItem(CloudAgent agent, HashMap<String, PapyrusReadingStep> steps, CloudItem item, int stepListVersion);
        void cloudAgentDidFailToInquireReadingStepsForItemWithError(CloudAgent agent, CloudItem item, int error);

        void cloudAgentDidInquireAppList(CloudAgent agent, ArrayList<String> appList, String filter);
        void cloudAgentDidFailToInquireAppListWithError(CloudAgent agent, String filter, int error);

        void cloudAgentDidInquireItemList(CloudAgent agent, ArrayList<CloudItem> itemList, String filter);
        void cloudAgentDidFailToInquireItemListWithError(CloudAgent agent, String filter, int error);

        void cloudAgentDidInquireMarksForItem(CloudAgent agent, ArrayList<PapyrusMark> marks, CloudItem item, int markListVersion);
        void cloudAgentDidFailToInquireMarksForItemWithError(CloudAgent agent, CloudItem item, int error);

        void cloudAgentDidSaveReviewForItem(CloudAgent agent, PapyrusReview review, CloudItem item);
        void cloudAgentDidFailToSaveReviewForItemWithError(CloudAgent agent, CloudItem item, int error);

        void cloudAgentDidSaveReadingStepsForItem(CloudAgent agent, HashMap<String, PapyrusReadingStep> steps, CloudItem item, int stepListVersion);
        void cloudAgentDidFailToSaveReadingStepsForItemWithError(CloudAgent agent, HashMap<String, PapyrusReadingStep> steps, CloudItem item, int error);

        void cloudAgentDidSaveRecentLocationForItem(CloudAgent agent, long location, long volume, Date date, CloudItem item, String episode);
        void cloudAgentDidFailToSaveRecentLocationForItemWithError(CloudAgent agent, CloudItem item, String episode, int error);

        void cloudAgentDidSaveMarksForItem(CloudAgent agent, ArrayList<PapyrusMark> marks, CloudItem item, int markListVersion);
        void cloudAgentDidFailToSaveMarksForItemWithError(CloudAgent agent, CloudItem item, int error);

        void cloudAgentDidRecordActionForItem(CloudAgent agent, String action, CloudItem item);
        void cloudAgentDidFailToRecordActionForItemWithError(CloudAgent agent, String action, CloudItem item, int error);

        void cloudAgentDidSaveUserInfo(CloudAgent agent, UserInfo userInfo);
        void cloudAgentDidFailToSaveUserInfoWithError(CloudAgent agent, UserInfo userInfo, int error);

        void cloudAgentDidSaveUserDataForIdentifier(CloudAgent agent, HashMap<String, Object> userData, String identifier);
        void cloudAgentDidFailToSaveUserDataForIdentifierWithError(CloudAgent agent, HashMap<String, Object> userData, String identifier, int error);

        void cloudAgentDidSaveProfileImage(CloudAgent agent, UIImage profileImage);
        void cloudAgentDidFailToSaveProfileImageWithError(CloudAgent agent, UIImage profileImage, int error);

        void cloudAgentDidSendInquiry(CloudAgent agent, UserInquiry userInquiry);
        void cloudAgentDidFailToSendInquiryWithError(CloudAgent agent, UserInquiry userInquiry, int error);

        /**
         * Asked once for each request that attaches a session; login, register and password reset
         * do not.
         */
        CloudSession getSessionForCloudAgent(CloudAgent cloudAgent);
        /**
         * Asked for each request built while a delegate is set; its answer overrides the agent's
         * own settings.
         */
        AppSettings getSettingsForCloudAgent(CloudAgent cloudAgent);
    }
}
