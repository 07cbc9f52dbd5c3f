/*
 * Holds one link from a lane to a target lane, named by intersection and lane numbers, with its
 * manoeuvre and a caution flag. Once Ldm.updateConnectedLanes has matched the numbers, the LdmLane
 * object found is kept beside them.
 */
package com.normetec.its.common.ldm;

/**
 * Lien d'une voie vers la voie laneId de l'intersection intersectionId, avec sa manoeuvre.
 */
public class LdmLaneConnection {

	public enum Action {
		/**
		 * Each constant carries an integer code; fromValue searches values() for it, so a code of
		 * 1 gives LEFT.
		 */
		STRAIGHT(0), LEFT(1), RIGHT(2);

		private final int v;

		Action(int v) {
			this.v = v;
		}

		public int getValue() {
			return v;
		}

		public static Action fromValue(int i) {
			for (Action v : Action.values()) {
				if (v.getValue() == i)
					return v;
			}
			// Any code other than 0, 1 or 2 raises an unchecked exception instead of returning
			// null.
			throw new RuntimeException("Unknown value " + i);
		}
	}

	private int intersectionId;
	private int laneId;
	private Action action;
	/**
	 * -1 is kept when no id is set; ConverterTest expects exactly this for the fixture's
	 * connection.
	 */
	private int id = -1;
	private boolean caution = false;
	/**
	 * Voie cible, resolue par Ldm.updateConnectedLanes (null si inconnue).
	 */
	private LdmLane lane;

	public int getIntersectionId() {
		return intersectionId;
	}

	public void setIntersectionId(int intersectionId) {
		this.intersectionId = intersectionId;
	}

	public int getLaneId() {
		return laneId;
	}

	public void setLaneId(int laneId) {
		this.laneId = laneId;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isCaution() {
		return caution;
	}

	public void setCaution(boolean caution) {
		this.caution = caution;
	}

	public LdmLane getLane() {
		return lane;
	}

	public void setLane(LdmLane lane) {
		this.lane = lane;
	}

	@Override
	public String toString() {
		return "LdmLaneConnection [intersectionId=" + intersectionId + ", laneId=" + laneId + ", action=" + action
				+ ", id=" + id + ", caution=" + caution + "]";
	}
}
