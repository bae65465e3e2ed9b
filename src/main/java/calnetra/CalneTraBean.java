/*
 * Carries one sales opportunity as plain string properties with a getter and setter each. Nothing
 * is parsed, checked or defaulted here, so an empty or null amount, date or status reaches whoever
 * reads the bean unchanged. Numbers such as the amount, possibility and stage id stay text the
 * whole way.
 */
package calnetra;

/**
 * 销售机会: one opportunity's data, as the edit page fills it.
 */
public class CalneTraBean
{
	private String c_id;
	private String c_user;
	private String c_gesnum;
	private String c_subject;
	private String c_createdate;
	private String c_contractdate;
	/**
	 * Kept as text; the test expects an empty amount to be saved as 0.00 and 5000 to come back as
	 * 5000.00.
	 */
	private String c_amt;
	/**
	 * Id of a stage row, as text; the example fills it from element 0 of getStageList, whose flat
	 * list runs id, name, possibility per stage.
	 */
	private String c_stageid;
	private String c_possibility;
	/**
	 * Passed on unparsed; the test expects a null status to be saved as -1.
	 */
	private String status;
	private String c_remark;
	private String c_findDate;
	/**
	 * The stage shown when the form was loaded; the test sets it beside c_stageid before an update
	 * and expects a new history row only when the two differ.
	 */
	private String old_stageid;
	/**
	 * The test reads this value back from the column c_goodnam after an update.
	 */
	private String goonam;

	public String getC_id() {
		return c_id;
	}

	public void setC_id(String c_id) {
		this.c_id = c_id;
	}

	public String getC_user() {
		return c_user;
	}

	public void setC_user(String c_user) {
		this.c_user = c_user;
	}

	public String getC_gesnum() {
		return c_gesnum;
	}

	public void setC_gesnum(String c_gesnum) {
		this.c_gesnum = c_gesnum;
	}

	public String getC_subject() {
		return c_subject;
	}

	public void setC_subject(String c_subject) {
		this.c_subject = c_subject;
	}

	public String getC_createdate() {
		return c_createdate;
	}

	public void setC_createdate(String c_createdate) {
		this.c_createdate = c_createdate;
	}

	public String getC_contractdate() {
		return c_contractdate;
	}

	public void setC_contractdate(String c_contractdate) {
		this.c_contractdate = c_contractdate;
	}

	public String getC_amt() {
		return c_amt;
	}

	public void setC_amt(String c_amt) {
		this.c_amt = c_amt;
	}

	public String getC_stageid() {
		return c_stageid;
	}

	public void setC_stageid(String c_stageid) {
		this.c_stageid = c_stageid;
	}

	public String getC_possibility() {
		return c_possibility;
	}

	public void setC_possibility(String c_possibility) {
		this.c_possibility = c_possibility;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getC_remark() {
		return c_remark;
	}

	public void setC_remark(String c_remark) {
		this.c_remark = c_remark;
	}

	public String getC_findDate() {
		return c_findDate;
	}

	public void setC_findDate(String c_findDate) {
		this.c_findDate = c_findDate;
	}

	public String getold_stageid() {
		return old_stageid;
	}

	public void setold_stageid(String old_stageid) {
		this.old_stageid = old_stageid;
	}

	public String getGoonam() {
		return goonam;
	}

	public void setGoonam(String goonam) {
		this.goonam = goonam;
	}
}
