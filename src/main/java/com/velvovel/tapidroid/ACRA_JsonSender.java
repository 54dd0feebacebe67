/*
 * Builds a JSON body from the crash report's entries, sends it in a single UTF-8 POST with a JSON
 * content type, and reports any failure to the caller as a ReportSenderException. A reply outside
 * 200 to 299 counts as a failure, and the connection is disconnected whether the send succeeds or
 * not.
 */
package com.velvovel.tapidroid;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Posts each crash report as one JSON object to the form URL. The mapping, when given, renames
 * report fields; fields without a mapping keep their ReportField name.
 */
public class ACRA_JsonSender implements ReportSender {

	private final String formUri;
	private final Map<ReportField, String> mapping;

	public ACRA_JsonSender(String formUri, Map<ReportField, String> mapping) {
		this.formUri = formUri;
		this.mapping = mapping;
	}

	@Override
	public void send(CrashReportData report) throws ReportSenderException {
		try {
			JSONObject json = new JSONObject();
			for (Map.Entry<ReportField, String> field : report.entrySet()) {
				String name = field.getKey().toString();
				// The mapping may be null or may cover only some fields; with a null mapping every
				// key keeps its enum name.
				if (mapping != null && mapping.containsKey(field.getKey())) {
					name = mapping.get(field.getKey());
				}
				// If two fields end up with the same name, put replaces the earlier value, so the
				// last one written wins.
				json.put(name, field.getValue());
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(formUri).openConnection();
			try {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(json.toString().getBytes("UTF-8"));
				// The body has to be written and the stream closed before the status is read.
				out.close();
				int status = connection.getResponseCode();
				// For example, 204 passes, while 301 and 500 both throw.
				if (status < 200 || status >= 300) {
					throw new ReportSenderException("Crash report rejected with HTTP " + status);
				}
			} finally {
				connection.disconnect();
			}
		} catch (ReportSenderException ex) {
			// Rethrown unchanged so the HTTP rejection is not wrapped a second time by the general
			// catch below.
			throw ex;
		} catch (Exception ex) {
			// Every other failure, such as a malformed URL, a JSON error or an I/O error, is
			// wrapped together with the target URL.
			throw new ReportSenderException("Error while sending the crash report to " + formUri, ex);
		}
	}
}
