/*
 * Files a task describing a package whose tracking results were wrong. It logs in with a form
 * POST, gathers the session cookies from that response, then posts an addTask form carrying those
 * cookies. Both requests share one HttpClient. Its connection manager is shut down after the
 * report, or right away if the login fails. An HTTP status of 400 or above, and any other
 * exception, reaches the caller as ServiceUnavailableException.
 */
package br.com.callanix.trackpack.reporting;

import br.com.callanix.trackpack.tracking.ServiceUnavailableException;
import br.com.callanix.trackpack.tracking.WrongTrackingResultsInfo;
import br.com.callanix.trackpack.util.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;

public class TeamWorkPM {

	private TeamWorkPM() {
		super();
	}

	/**
	 * Ten seconds is used both as the socket read timeout and as the wait for a free pooled
	 * connection.
	 */
	protected static HttpClient buildHttpClient() {
		HttpClientParams params = new HttpClientParams();
		params.setConnectionManagerClass(MultiThreadedHttpConnectionManager.class);
		int timeout = 10000;
		params.setSoTimeout(timeout);
		params.setConnectionManagerTimeout(timeout);
		return new HttpClient(params);
	}
	
	/**
	 * Sends a single report from the command line with fixed values, version "2" and model
	 * "Nexus".
	 */
	public static void main(String[] args) throws ServiceUnavailableException {
		reportWrongTrackingResults(new WrongTrackingResultsInfo("XXX", "YYY", "ZZZ"), "2", "Nexus");
	}

	public static void reportWrongTrackingResults(WrongTrackingResultsInfo info,
			String version, String model) throws ServiceUnavailableException {
		
		//Login
		HttpClient client = buildHttpClient();
		PostMethod loginPost = new PostMethod("https://tasks.example/index.cfm");
		StringBuilder sb = new StringBuilder();
		try {
			loginPost.setParameter("action", "login");
			loginPost.setParameter("password", "PASSWORD_PLACEHOLDER");
			loginPost.setParameter("userLogin", "reportuser");
			int status = client.executeMethod(loginPost);
			if (status >= 400) {
				throw new ServiceUnavailableException("Http status code: " + status);
			}
			// Keeps only the name=value part of each Set-Cookie header. For example, "sid=abc;
			// Path=/" becomes "sid=abc; ". The parts are joined into the single Cookie header the
			// report sends.
			Header[] headers = loginPost.getResponseHeaders("Set-Cookie");
			String cookie;
			for(Header header : headers){
				cookie = header.getValue().split(";")[0] + "; ";
				sb.append(cookie);
			}
		} catch (Exception e) {
			// Any login failure stops here, so no task is posted without a login attempt
			// completing. The client's connections are closed, as after a report.
			((MultiThreadedHttpConnectionManager) client.getHttpConnectionManager()).shutdown();
			throw new ServiceUnavailableException(e);
		} finally {
			// Returns the login connection to the pool on both success and failure. On success the
			// manager stays open so the report can reuse it.
			loginPost.releaseConnection();
		}
		
		//Report
		PostMethod reportPost = new PostMethod("https://tasks.example/index.cfm");
		try {
			// The report is only accepted with the login session. If the login set no cookies,
			// this header is empty.
			reportPost.addRequestHeader("Cookie", sb.toString());
			reportPost.setParameter("action","addTask");
			reportPost.setParameter("createMultipleTasks","false");
			reportPost.setParameter("grantAccessTo","");
			reportPost.setParameter("monthlyRepeatType","monthDay");
			reportPost.setParameter("notifyUser","no");
			reportPost.setParameter("redirectAfterEdit","NO");
			reportPost.setParameter("taskAssignedToUserId","0");
			reportPost.setParameter("taskName", info.getProvider() + " - " + info.getTrackingNumber());
			// The due date is seven days after today, written month/day/year.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, 7);
			DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
			reportPost.setParameter("taskDueDate",df.format(cal.getTime()));
			reportPost.setParameter("taskEstimateHours","0");
			reportPost.setParameter("taskEstimateMins","0");
			reportPost.setParameter("taskListId","121573");
			// The description lines hold the provider, the code, the extra info when present
			// (followed by a blank line), the app version, the device model and a test link. The
			// link is built from the provider, the trimmed tracking number and, if extra is
			// non-null, the trimmed extra.
			StringBuilder description = new StringBuilder();
			description.append("Transportadora: ").append(info.getProvider()).append("\n");
			description.append("Codigo: ").append(info.getTrackingNumber()).append("\n");
			if(!StringUtils.isEmpty(info.getExtra())) {
				description.append("Informacao extra: ").append(info.getExtra()).append("\n\n");
			}
			description.append("Versao: ").append(version).append("\n");
			description.append("Modelo: ").append(model).append("\n");
			description.append("Link para teste: https://app.example/track/")
								.append(info.getProvider()).append("/")
								.append(info.getTrackingNumber().trim());
			if(info.getExtra() != null) {
				description.append("/").append(info.getExtra().trim());
			}
			description.append("\n--\nCadastrado automaticamente");
			reportPost.setParameter("taskDescription", description.toString());
			reportPost.setParameter("taskProgress","0");
			reportPost.setParameter("taskRepeatEnd","noEndDate");
			reportPost.setParameter("taskRepeatsFreq","norepeat");
			reportPost.setParameter("uniqueId","ForList121573");
			int status = client.executeMethod(reportPost);
			if (status >= 400) {
				throw new ServiceUnavailableException("Http status code: " + status);
			}
		} catch (Exception e) {
			// Wraps both the status error thrown just above and any I/O failure. The finally block
			// still releases the connection and shuts the client down.
			throw new ServiceUnavailableException(e);
		} finally {
			reportPost.releaseConnection();
			((MultiThreadedHttpConnectionManager) client.getHttpConnectionManager()).shutdown();
		}
	}

}
