package com.evvalio.stdsds.batch.bureaudelivery;

/**
 * Represents the names of nv-pairs expected as part of the fulfilment data
 * portion of a DPItem.
 */
 
public class FulfilmentDataNames {
	public static final String PLASTIC_NUMBER = "PlasticNumber";
	public static final String EMBOSSED_VALIDITY_PERIOD_TO = "EmbossedValidityPeriodTo";
	public static final String EMBOSSED_VALIDITY_PERIOD_FROM = "EmbossedValidityPeriodFrom";

	/**
	 * Names are matched exactly, so the Fulfilment. prefix on the track and visual-line names is
	 * part of the key.
	 */
	public static final String TRACK_1_INFO = "Fulfilment.Track1Info";
	public static final String TRACK_2_INFO = "Fulfilment.Track2Info";

	public static final String VISUAL_LINE_2 = "Fulfilment.VisualLine2";
	public static final String VISUAL_LINE_6 = "Fulfilment.VisualLine6";
}
