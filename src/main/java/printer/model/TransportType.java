/*
 * Transport kinds for a PrintTask; parcels store the ordinal, so order matters.
 */
package printer.model;

public enum TransportType {
	TRANS_WIFI,
	TRANS_BLE,
	TRANS_CLASSIC,
	TRANS_ALL;
}
