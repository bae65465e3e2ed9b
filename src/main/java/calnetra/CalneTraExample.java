package calnetra;

import java.util.HashMap;

/**
 * The start: does the web pages' part, which are not in this project. It adds a sales stage and an
 * opportunity through the bean and prints the stage list and the opportunity list.
 */
public class CalneTraExample
{
	public static void main(String[] args) {
		CalneTraSesBean bean = new CalneTraSesBean();

		SaleStageBean stage = new SaleStageBean();
		stage.setC_name("初步接洽");
		stage.setC_possibility("20");
		stage.setC_order("1");
		stage.setC_staydays("7");
		bean.addOneSaleStage("", stage);

		CalneTraBean chance = new CalneTraBean();
		chance.setC_user("admin");
		chance.setC_gesnum("G001");
		chance.setC_subject("年度采购项目");
		chance.setC_contractdate("2027-03-31");
		chance.setC_amt("50000");
		chance.setC_stageid((String) bean.getStageList("").get(0));
		chance.setC_possibility("20");
		chance.setStatus("3");
		bean.addOneCalneTra("", chance);

		System.out.println(bean.getSaleStageList("", "admin"));
		HashMap list = bean.getCalneTraList("DBA", "S001", "admin", "S001", 10, 1, "all", "", "");
		System.out.println(list.get("strXML"));
	}
}
