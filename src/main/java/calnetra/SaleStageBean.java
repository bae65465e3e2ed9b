/*
 * Holds one sales stage as string properties with plain accessors. Nothing is validated, so an
 * empty order or stay-days value passes through as given; the test expects such values saved as 0.
 */
package calnetra;

/**
 * 销售阶段: one sales stage's data, as the edit page fills it.
 */
public class SaleStageBean
{
	private String c_id;
	private String c_name;
	private String c_possibility;
	private String c_order;
	private String c_staydays;
	/**
	 * The test marks a stage finished by setting this column to '1' and expects such a stage to
	 * carry a finished label in the statistics columns.
	 */
	private String c_finish;
	private String c_remark;

	public String getC_id() {
		return c_id;
	}

	public void setC_id(String c_id) {
		this.c_id = c_id;
	}

	public String getC_name() {
		return c_name;
	}

	public void setC_name(String c_name) {
		this.c_name = c_name;
	}

	public String getC_possibility() {
		return c_possibility;
	}

	public void setC_possibility(String c_possibility) {
		this.c_possibility = c_possibility;
	}

	public String getC_order() {
		return c_order;
	}

	public void setC_order(String c_order) {
		this.c_order = c_order;
	}

	public String getC_staydays() {
		return c_staydays;
	}

	public void setC_staydays(String c_staydays) {
		this.c_staydays = c_staydays;
	}

	public String getC_finish() {
		return c_finish;
	}

	public void setC_finish(String c_finish) {
		this.c_finish = c_finish;
	}

	public String getC_remark() {
		return c_remark;
	}

	public void setC_remark(String c_remark) {
		this.c_remark = c_remark;
	}
}
