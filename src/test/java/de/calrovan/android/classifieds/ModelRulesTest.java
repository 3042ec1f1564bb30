/*
 * Checks the values the app's Parser derives when it reads an advert's JSON. The parse helper
 * builds one advert from fixed fields and takes the activation time and an optional images
 * fragment as arguments. The single test compares a fresh advert that has two images with a
 * three-day-old one that has none. It then checks a Coordinates distance against a known range.
 */
package de.calrovan.android.classifieds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.model.Advert;
import de.calrovan.android.classifieds.model.Coordinates;

/** The rules of the model classes that the jobs rest on, as the app's own Parser fills them. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

	/**
	 * CATEGORY and IMAGE use single quotes so they can sit inside Java string literals. parse
	 * turns every ' into " before JSONObject reads the text, so no value in these fragments may
	 * contain an apostrophe.
	 */
	private static final String CATEGORY = "{'categoryId':1010000000,'name':'Cars','fullName':['Vehicles','Cars'],"
			+ "'level':1,'isLeaf':true,'isInsertEnabled':true}";
	private static final String IMAGE = "{'formats':{'THUMBNAIL':{'url':'http://localhost/a.jpg','dimension':"
			+ "{'width':100,'height':100}},'LARGE':{'url':'http://localhost/b.jpg','dimension':{'width':800,'height':600}}}}";

	/**
	 * images is spliced in right after the last field. It must therefore be empty or start with a
	 * comma, as in ",'images':[...]".
	 */
	private static Advert parse(final long activatedOn, final String images) throws Exception {
		return PulseFactory.getParser().parseAdvert(new JSONObject(("{'advertId':'1a2b3c4d','ownerId':7,"
				+ "'subject':'Red bike','body':'Almost new','activatedOn':" + activatedOn + ",'category':" + CATEGORY
				+ ",'advertType':'po','zipcode':'10115','city':'Berlin','price':12350,'priceType':'f',"
				+ "'coordinates':{'latitude':52.5323,'longitude':13.3846},'contactable':true,'bestOfferEnabled':false"
				+ images + "}").replace('\'', '"')));
	}

	@Test
	public void advertParsedFromTheBackendsJsonDerivesItsValues() throws Exception {
		AppDriver.start();
		final Advert today = parse(ShadowSystem.currentTimeMillis(), ",'images':[" + IMAGE + "," + IMAGE + "]");
		assertEquals("1a2b3c4d", today.getAdvertId());
		assertEquals("Red bike", today.getSubject());
		assertEquals("po", today.getAdvertType().getCodeValue());
		assertEquals("Berlin", today.getCity());
		assertTrue(today.isNew());
		assertTrue(today.hasImages());
		assertEquals(2, today.getImageCount());

		// 3 * 24 * 3600 * 1000L is 259,200,000 ms, three days back. The L on the last factor makes
		// the product a long before it is subtracted from the long current time.
		final Advert older = parse(ShadowSystem.currentTimeMillis() - 3 * 24 * 3600 * 1000L, "");
		assertFalse(older.isNew());
		assertFalse(older.hasImages());
		assertEquals(0, older.getImageCount());

		// Berlin to Potsdam is about 27 km, given in metres.
		final Location potsdam = new Location("test");
		potsdam.setLatitude(52.4009);
		potsdam.setLongitude(13.0591);
		final float metres = new Coordinates(52.5323, 13.3846).distanceTo(potsdam);
		// The measured value is passed as the assertion message, so a failing run shows the actual
		// distance rather than only false.
		assertTrue(String.valueOf(metres), metres > 25000 && metres < 29000);
	}
}
