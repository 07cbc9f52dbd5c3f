/*
 * Simulates a vehicle driving along a fixed polyline and serves it as a local dynamic map through
 * ILdmProvider. The constructor parses the PATH coordinate string and adds up its segment lengths.
 * Each call to list() that is not served from its cache places the local station travelledDistance
 * along the path. It then advances that distance by one second of travel at SPEED_KMH, wrapping to
 * the start when the path ends. getActualLdm() returns the last map built by list() without
 * advancing, and the POI, event, IVI and SRM operations store nothing.
 */
package com.tallevio.cmobile.backend.ldmprovider;

import android.content.Context;

import com.normetec.its.common.EtsiTypes;
import com.normetec.its.common.converter.Converter;
import com.normetec.its.common.ldm.Ldm;
import com.normetec.its.common.ldm.LdmEvent;
import com.normetec.its.common.ldm.LdmIvi;
import com.normetec.its.common.ldm.LdmPoi;
import com.normetec.its.common.ldm.LdmSrm;
import com.normetec.its.common.ldm.LdmStation;
import com.normetec.its.common.ldm.Point;
import com.normetec.its.common.ldmprovider.ILdmProvider;
import com.normetec.its.common.mapmatching.MapMatching;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.parser.JSONParser;

public class JsonLdmProvider implements ILdmProvider {

	/**
	 * Constant simulated speed; reported as the station speed and used to derive the distance
	 * advanced per rebuild.
	 */
	private static final double SPEED_KMH = 35.0;

	/**
	 * Turns an array of quoted "x,y" strings into a nested JSON number array with three textual
	 * replacements, e.g. ["1,2","3,4"] becomes [[1,2","3,4"], then [[1,2","3,4]], then
	 * [[1,2],[3,4]]; spaces between the quoted items would not match the patterns and would be
	 * left in place.
	 */
	private static String transform(String path) {
		return path.replaceAll("\\[\"", "[[").replaceAll("\"\\]", "]]").replaceAll("\",\"", "],[");
	}


	/**
	 * Already in nested [[x,y],...] form, so unlike the other paths it is not passed through
	 * transform.
	 */
	private static final String ROCADE_EXT = "[[-0.5580604,44.7777531],[-0.5568427,44.7779626],[-0.5472028,44.7800683],[-0.5459797,44.7804452],[-0.5450141,44.780906],[-0.544467,44.7812068],[-0.543555,44.7819074],[-0.5428469,44.7826423],[-0.5422944,44.7834228],[-0.5419511,44.78415],[-0.5416667,44.7850905],[-0.5413449,44.7865906],[-0.5409265,44.7884828],[-0.5400252,44.7922746],[-0.5395854,44.7937212],[-0.5391562,44.7947567],[-0.5378687,44.796995],[-0.5367208,44.7985177],[-0.5351543,44.8003448],[-0.5338025,44.8018597],[-0.5328691,44.8031006],[-0.5322897,44.8040217],[-0.531528,44.8048133],[-0.5297792,44.8060313],[-0.5244362,44.8095936],[-0.5227947,44.8107125],[-0.5217218,44.8117401],[-0.5209923,44.8129122],[-0.520606,44.814168],[-0.5205524,44.815264],[-0.520767,44.8166035],[-0.5207241,44.8178288],[-0.5205095,44.8184757],[-0.5200696,44.8192672],[-0.519619,44.8197999],[-0.5189216,44.8204011],[-0.517956,44.8210175],[-0.5169904,44.8214208],[-0.515188,44.8219611],[-0.513761,44.8224938],[-0.51301,44.8228439],[-0.5123019,44.8232777],[-0.5112612,44.8240995],[-0.5103385,44.8250431],[-0.5094051,44.8258954],[-0.5084395,44.8265574],[-0.506798,44.8273792],[-0.5053926,44.8278129],[-0.5039442,44.8283532],[-0.5031502,44.8288325],[-0.5023348,44.8294337],[-0.5017126,44.8301337],[-0.5010688,44.8311304],[-0.5005538,44.8323554],[-0.5000067,44.833763],[-0.4998457,44.8345695],[-0.4998565,44.8354673],[-0.5000496,44.836327],[-0.5005217,44.8373388],[-0.5010581,44.8384192],[-0.5012941,44.8390886],[-0.5015194,44.84007],[-0.5015838,44.8411655],[-0.5014819,44.8427364],[-0.5015516,44.8438166],[-0.5019057,44.8450604],[-0.5023348,44.8462014],[-0.5042875,44.8510087],[-0.5048776,44.852606],[-0.5051136,44.8536327],[-0.5051994,44.8548421],[-0.50506,44.8561654],[-0.5046093,44.8578842],[-0.5040729,44.8603407],[-0.5038798,44.8618768],[-0.503794,44.8636943],[-0.5038691,44.8654585],[-0.5041158,44.867025],[-0.504663,44.8691465],[-0.5052853,44.8708269],[-0.5063152,44.872819],[-0.5074418,44.874963],[-0.5085361,44.8769626],[-0.5094802,44.8786884],[-0.5105209,44.880741],[-0.5110359,44.8817141],[-0.5111969,44.8823222],[-0.5110788,44.8828164],[-0.5106926,44.8833181],[-0.5103922,44.883835],[-0.5103707,44.8842607],[-0.510639,44.8846332],[-0.5110466,44.8848841],[-0.5115938,44.8850057],[-0.5121839,44.8849449],[-0.5127311,44.8848004],[-0.5132461,44.8847168],[-0.5149198,44.8847548],[-0.5165291,44.8847244],[-0.5178165,44.8845116],[-0.5190396,44.8841391],[-0.5201876,44.8836374],[-0.5209816,44.8831661],[-0.5259275,44.8798515],[-0.5266678,44.8794486],[-0.527848,44.8790077],[-0.5296504,44.8787568],[-0.5314636,44.8788252],[-0.55408,44.8831965],[-0.5555606,44.8835081],[-0.557878,44.8840175],[-0.5606461,44.8847092],[-0.5662358,44.8863284],[-0.5680919,44.8867388],[-0.5703557,44.8871569],[-0.5724156,44.8873849],[-0.5749369,44.8875978],[-0.6089044,44.8898857],[-0.6127667,44.8901594],[-0.6146121,44.8900986],[-0.6166291,44.8897793],[-0.6175733,44.8894753],[-0.6187105,44.8889128],[-0.6197834,44.8882135],[-0.6205988,44.8874838],[-0.6210494,44.8868909],[-0.6216931,44.8858571],[-0.62253,44.8838502],[-0.6231093,44.8829836],[-0.6239033,44.882193],[-0.6246328,44.8816],[-0.6264997,44.8804901],[-0.6311131,44.8778141],[-0.652914,44.8652684],[-0.6550598,44.8639605],[-0.6579566,44.8619377],[-0.6601882,44.8599148],[-0.6625485,44.8573747],[-0.6727409,44.8433184],[-0.6745434,44.8407319],[-0.6752086,44.8397581],[-0.6759381,44.8384039],[-0.6763887,44.8370345],[-0.6766248,44.8356955],[-0.6767106,44.834326],[-0.6766248,44.8333826],[-0.6764746,44.8324239],[-0.6724405,44.8132166],[-0.6719255,44.8115726],[-0.6710887,44.8101873],[-0.6702089,44.8091978],[-0.6693292,44.8084671],[-0.6680632,44.8075385],[-0.6557035,44.8001392],[-0.6544375,44.7991191],[-0.6533217,44.7980381],[-0.6480432,44.7914752],[-0.6466055,44.790196],[-0.644803,44.7892061],[-0.6424427,44.7883077],[-0.6404901,44.7878356],[-0.6383443,44.7876224],[-0.6355977,44.7877442],[-0.6268215,44.7885361],[-0.6208885,44.7891605],[-0.6162214,44.7895564],[-0.6124127,44.7899219],[-0.6101382,44.7900437],[-0.6083357,44.7899904],[-0.605911,44.7897315],[-0.603658,44.7892442],[-0.6018448,44.7887264],[-0.5999887,44.7880107],[-0.5952895,44.7860766],[-0.59147,44.7845156],[-0.5877793,44.7832134],[-0.582844,44.7816523],[-0.5799472,44.7808984],[-0.5764174,44.7800759],[-0.5719221,44.7792153],[-0.5631351,44.7776693],[-0.5622876,44.777616],[-0.5610323,44.7775475],[-0.5596268,44.777578],[-0.5581677,44.7777303]]";

	private static final String CPH_GLOSA = transform(
			"[\"12.5793457,55.6720972\",\"12.5774252,55.6710202\",\"12.5770175,55.6707721\",\"12.5761807,55.6706148\",\"12.5732195,55.6689327\",\"12.5709987,55.667771\",\"12.5670934,55.6659587\",\"12.5646579,55.664818\",\"12.5614125,55.6633323\",\"12.5588268,55.6621553\",\"12.5581402,55.6617952\",\"12.5577003,55.6614351\",\"12.557373,55.6610205\",\"12.5571746,55.6604305\",\"12.5570887,55.659677\",\"12.5570029,55.6588962\",\"12.556724,55.6583909\",\"12.5560963,55.6579067\",\"12.555694,55.6576979\",\"12.5548893,55.6574588\",\"12.5539881,55.6572833\",\"12.5497556,55.6566962\",\"12.5455499,55.6560606\",\"12.5447828,55.6558942\",\"12.5441122,55.6556551\",\"12.543565,55.6553494\",\"12.5430715,55.6549469\",\"12.5422454,55.6540117\",\"12.5417519,55.653361\",\"12.5410491,55.6526134\"]");

	private static final String VIGO_GLOSA = transform(
			"[\"-8.7339458,42.2199368\",\"-8.7344554,42.2196101\",\"-8.73491,42.2193042\",\"-8.7355739,42.2188413\",\"-8.7360339,42.2185225\",\"-8.7366696,42.2180875\",\"-8.7371752,42.2177439\",\"-8.7375547,42.2174797\",\"-8.7381864,42.2170585\",\"-8.7386316,42.2167695\",\"-8.7391332,42.2164258\",\"-8.7402222,42.2156779\",\"-8.7407103,42.2153402\",\"-8.741743,42.2146449\"]");

	private static final String A62 = transform(
			"[\"-0.4960692,44.6938651\",\"-0.4975605,44.6958252\",\"-0.5007148,44.699341\",\"-0.5036867,44.7021397\",\"-0.50771,44.7053882\",\"-0.510757,44.7078206\",\"-0.5136538,44.7103444\",\"-0.5163682,44.7131274\",\"-0.5188358,44.716055\",\"-0.5248332,44.7236861\",\"-0.5289102,44.7292201\",\"-0.5326223,44.7351651\",\"-0.5359697,44.7409876\",\"-0.54245,44.7522498\",\"-0.5448532,44.7564554\"]");

	private static final String IOS_VIGO = transform(
			"[\"-8.7417483,42.2146211\",\"-8.7386423,42.2167586\",\"-8.7358689,42.2186179\",\"-8.7339431,42.2199448\",\"-8.7334013,42.2195237\",\"-8.7336105,42.2190787\",\"-8.7333101,42.2190231\",\"-8.732543,42.2190549\",\"-8.7325484,42.2195157\",\"-8.733353,42.2195118\",\"-8.7338358,42.2186576\",\"-8.7341255,42.2181531\",\"-8.7348229,42.2186616\",\"-8.7358958,42.2183438\",\"-8.7355524,42.2178789\"]");

	private static final String BOR_C2 = transform(
			"[\"-0.5863202,44.8430141\",\"-0.5866313,44.8435009\",\"-0.5874252,44.8440106\",\"-0.5880582,44.8441095\",\"-0.5888307,44.8441628\"]");
	/**
	 * Picks the simulated route; only this constant is parsed, so switching routes means pointing
	 * it at another of the strings above.
	 */
	final private static String PATH = BOR_C2;


	/**
	 * Last map built by list(); null until the first call, and reused while its station timestamp
	 * is less than 900 ms old.
	 */
	private Ldm ldm;

	/**
	 * Route points with x read as longitude and y as latitude, as the distance and position calls
	 * below pass them.
	 */
	private List<Point> path;

	/**
	 * Sum of the segment lengths, computed once in the constructor; travelledDistance wraps back
	 * to zero on reaching it.
	 */
	private double pathLength;

	// SPEED_KMH in metres per second
	private static double DISTANCE_PER_ITERATION = SPEED_KMH / 3.6;

	/**
	 * Distance from the first path point at which the next rebuild places the station; grows by 35
	 * / 3.6, about 9.72, per rebuild.
	 */
	double travelledDistance = 0.0;

	/**
	 * Stays null unless construction failed; any exception while parsing or measuring the path is
	 * reported as NO_GPS.
	 */
	private ILdmProvider.LdmError error;

	public JsonLdmProvider(Context context) {
		super();
		try {
			JSONParser parser = new JSONParser(JSONParser.DEFAULT_PERMISSIVE_MODE);
			// The cast requires PATH's top level to be a JSON array; otherwise the
			// ClassCastException is caught below and recorded as an error.
			JSONArray array = (JSONArray) parser.parse(PATH);
			path = Converter.parseCoordinates(array);
			// Starts at 1 so each pass measures the segment from point i-1 to point i; a
			// single-point path has length zero.
			for (int i = 1; i < path.size(); i++) {
				Point firstPoint = path.get(i - 1);
				Point secondPoint = path.get(i);
				double distance = MapMatching.distance(firstPoint.y, firstPoint.x, secondPoint.y, secondPoint.x);
				pathLength += distance;
			}
		} catch (Exception e) {
			// If the failure came from parsing or conversion, path is never assigned and stays
			// null.
			error = ILdmProvider.LdmError.NO_GPS;
		}
	}

	@Override
	public Ldm list() {

		// Serves the cached map while its station was stamped within the last 900 ms, so rapid
		// callers see one position and travelledDistance advances only on a rebuild.
		if (ldm != null && ldm.getLocalStation().getTime() + 900L > System.currentTimeMillis()) {
			return ldm;
		}

		// Each rebuild creates a new map with empty lists, so callers holding the previous object
		// keep the previous position.
		ldm = new Ldm();
		ldm.setStations(new ArrayList<LdmStation>());
		ldm.setTopos(new ArrayList<>());
		ldm.setEvents(new ArrayList<LdmEvent>());
		ldm.setEventTriggers(new ArrayList<>());
		ldm.setIvis(new ArrayList<LdmIvi>());
		ldm.setIviTriggers(new ArrayList<>());
		ldm.setPois(new ArrayList<LdmPoi>());
		ldm.setPoiTriggers(new ArrayList<>());

		{
			LdmStation currentPosition = new LdmStation();

			// Identity, type and altitude are fixed; only position, heading, speed and time change
			// between rebuilds.
			currentPosition.setId(123456L);
			currentPosition.setStationType(EtsiTypes.StationType.passengerCar);
			currentPosition.setAltitude(60.0);

			ldm.setLocalStation(currentPosition);
		}


		// Walks the segments, accumulating their lengths until it reaches the one containing
		// travelledDistance.
		double currentDistance = 0.0;
		for (int i = 1; i < path.size(); i++) {
			Point firstPoint = path.get(i - 1);
			Point secondPoint = path.get(i);
			double distance = MapMatching.distance(firstPoint.y, firstPoint.x, secondPoint.y, secondPoint.x);
			// The strict comparison places a point lying exactly on a segment end at the start of
			// the next segment.
			if (currentDistance + distance > travelledDistance) {
				// Fraction of this segment already covered: with 200 covered before a 100-long
				// segment and travelledDistance 230, coeff is 0.3, and the position lies 30% of
				// the way from firstPoint to secondPoint, interpolated linearly in degrees.
				double coeff = (travelledDistance - currentDistance) / distance;
				Point current = new Point(firstPoint.x + (secondPoint.x - firstPoint.x) * coeff,
						firstPoint.y + (secondPoint.y - firstPoint.y) * coeff);
				ldm.getLocalStation().setLatitude(current.y);
				ldm.getLocalStation().setLongitude(current.x);
				// Heading is the bearing of the current segment, truncated to an int.
				ldm.getLocalStation().setHeading((int) MapMatching.bearing(firstPoint, secondPoint));
				ldm.getLocalStation().setSpeed(SPEED_KMH);
				// This timestamp drives the 900 ms cache check at the top of list().
				ldm.getLocalStation().setTime(System.currentTimeMillis());
				break;
			}
			currentDistance += distance;
		}
		// One second at SPEED_KMH per rebuild.
		travelledDistance += DISTANCE_PER_ITERATION;
		// Wraps instead of clamping, so the vehicle jumps from the last point back to the first; a
		// zero-length path resets on every rebuild.
		if (travelledDistance >= pathLength) {
			travelledDistance = 0.0;
		}

		return ldm;
	}

	@Override
	public Ldm getActualLdm() {
		// Does not advance the simulation; returns null before the first list() call.
		return ldm;
	}

	@Override
	public ILdmProvider.LdmError getError() {
		return error;
	}

	/**
	 * The create methods return 0 and the rest do nothing, so POIs, events, IVIs and SRMs passed
	 * here never appear in the maps list() builds.
	 */
	@Override
	public long createPoi(LdmPoi poi) {
		return 0;
	}

	@Override
	public void deletePoi(LdmPoi poi) {

	}

	@Override
	public long createEvent(LdmEvent event) {
		return 0;
	}

	@Override
	public void createEvents(List<LdmEvent> events) {

	}

	@Override
	public void deleteEvent(LdmEvent event) {

	}

	@Override
	public long createIvi(LdmIvi ivi) {
		return 0;
	}

	@Override
	public void deleteIvi(LdmIvi ivi) {

	}

	@Override
	public void close() {

	}

	@Override
	public void createSrm(LdmSrm srm) {

	}

	@Override
	public void cancelSrm(long srmId) {

	}

	@Override
	public void cancelAllSrm() {

	}

}
