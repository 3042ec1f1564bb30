/*
 * Mutable bean for one of the user's own adverts, filled through setters with its id, image,
 * subject, price, status, expiry date, view count and available actions. The nested Action and
 * Status enums tie each constant to a string resource. Their parsing helpers return null instead
 * of throwing when given an unknown name or menu id.
 */
package de.calrovan.android.classifieds.model;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.R;
import de.calrovan.android.classifieds.ui.widget.LabelingArrayAdapter;

import java.util.EnumSet;

/**
 * Ad model: a listing of extracted details of user owned advertisements.
 */
public class MyAdvert {

	/**
	 * Action which can be performed on an own advert.
	 */
	public enum Action {

		REACTIVATE(R.string.myAdverts_label_actionReactivate_passiveForm),
		DEACTIVATE(R.string.myAdverts_label_actionDeactivate_passiveForm),
		PAUSE(R.string.myAdverts_label_actionPause_passiveForm),
		EXTEND(R.string.myAdverts_label_actionExtend_passiveForm),
		EDIT(R.string.myAdverts_label_actionEdit_passiveForm);

		private final String passiveFormLabel;

		private Action(int passiveFormLabelId) {
			// The label is resolved once, when the enum class is initialized, so the application
			// context must be ready before Action is first used.
			passiveFormLabel = Application.getContext().getString(passiveFormLabelId);
		}

		public final String getPassiveFormLabel() {
			return passiveFormLabel;
		}

		/**
		 * valueOf throws for an unknown name and for null, and both cases end up here as null. For
		 * example, "PAUSE" gives PAUSE, while "pause" gives null.
		 */
		public static /*NULLABLE*/ Action valueOfOrNull(String name) {
			Action action;
			try {
				action = valueOf(name);
			} catch (Exception ex) {
				action = null;
			}
			return action;
		}

		/**
		 * Only four menu ids are mapped, so EDIT is never returned from here. Any other id gives
		 * null.
		 */
		public static /*NULLABLE*/ Action fromMenuItemIdOrNull(int itemId) {
			Action action;
			switch (itemId) {
				case R.id.myAdverts_contextualActionMenu_itemReactivate:
					action = REACTIVATE;
					break;

				case R.id.myAdverts_contextualActionMenu_itemDeactivate:
					action = DEACTIVATE;
					break;

				case R.id.myAdverts_contextualActionMenu_itemPause:
					action = PAUSE;
					break;

				case R.id.myAdverts_contextualActionMenu_itemExtend:
					action = EXTEND;
					break;

				default:
					action = null;
			}
			return action;
		}

	}

	/**
	 * Status of an own advert.
	 */
	public enum Status implements LabelingArrayAdapter.LabeledItem<Status> {

		ACTIVE(R.string.myAdvert_status_active),
		DELAYED(R.string.myAdvert_status_delayed),
		PAUSED(R.string.myAdvert_status_paused),
		DEACTIVATED(R.string.myAdvert_status_deactivated),
		EXPIRED(R.string.myAdvert_status_expired);

		public final int labelId;

		/**
		 * Unlike Action, only the resource id is kept, and getLabel looks up the string again on
		 * every call.
		 */
		private Status(int myLabelId) {
			labelId = myLabelId;
		}

		public int getLabelId() {
			return labelId;
		}

		/**
		 * Same lenient parsing as Action.valueOfOrNull: an unknown or null name gives null.
		 */
		public static /*NULLABLE*/ Status valueOfOrNull(String name) {
			Status status;
			try {
				status = valueOf(name);
			} catch (Exception ex) {
				status = null;
			}
			return status;
		}

		@Override
		public Status getValue() {
			return this;
		}

		@Override
		public String getLabel() {
			return Application.getContext().getString(labelId);
		}

	}

	private String advertId;

	private IMarktImage image;

	private String subject;

	private PriceInfo priceInfo;

	private Status status;

	private MarktDate expiresOn;

	private int viewCount;

	/**
	 * Stays null until setAvailableActions is called. The getter hands out this same set, so a
	 * caller's changes to it affect this advert.
	 */
	private EnumSet<Action> availableActions;

	public MyAdvert() {
	}

	public final String getAdvertId() {
		return advertId;
	}

	public final void setAdvertId(String pAdvertId) {
		advertId = pAdvertId;
	}

	public final String getSubject() {
		return subject;
	}

	public final void setSubject(String pSubject) {
		subject = pSubject;
	}

	public final IMarktImage getImage() {
		return image;
	}

	public final void setImage(IMarktImage enclosedImage) {
		image = enclosedImage;
	}

	public final PriceInfo getPriceInfo() {
		return priceInfo;
	}

	public final void setPriceInfo(PriceInfo priceInfo) {
		this.priceInfo = priceInfo;
	}

	public final Status getStatus() {
		return status;
	}

	public final void setStatus(Status status) {
		this.status = status;
	}

	public final MarktDate getExpiresOn() {
		return expiresOn;
	}

	public final void setExpiresOn(MarktDate expiresOn) {
		this.expiresOn = expiresOn;
	}

	/**
	 * @return the number of times this advert has been viewed, may be zero
	 */
	public final int getViewCount() {
		return viewCount;
	}

	public final void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	public final EnumSet<Action> getAvailableActions() {
		return availableActions;
	}

	public final void setAvailableActions(EnumSet<Action> availableActions) {
		this.availableActions = availableActions;
	}

}
