/*
 * Drives CalneTraSesBean end to end against the usr pool on schema DBA. Before each test, setUp
 * empties every listed table and seeds three active users, their staff and departments, two
 * customers and a company name. The tests then call the bean and read rows back with plain SQL.
 * The helpers stage and chance create rows through the bean and return the highest id, so a test
 * must create rows one at a time in order. XML results are checked with regexes, not parsed, so
 * assertions depend on exact markup, spacing and attribute order.
 */
package calnetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import common.db.DBConnectionManager;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJBException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The jobs of the session bean, run through it as the program joins it: DBConnectionManager, db.properties,
 * schema.sql and H2. The rows of other modules are inserted here with plain JDBC.
 */
public class CalneTraSesBeanTest
{
	/**
	 * Every table any test writes; setUp truncates each with restart identity, so generated ids
	 * start over in every test.
	 */
	private static final String[] TABLES = {"tba_calnetra", "tba_salestage", "tba_salepropulsion", "tba_gescod",
			"tbr_gestrk", "tba_salestarget", "tbt_salecontracth", "ts_usr", "ta_dptcod", "ta_stfcod", "ts_opt",
			"ts_usrset", "ts_usrprm", "ts_sysinf"};

	/**
	 * JUnit makes a fresh test instance per method, so each test gets its own bean.
	 */
	private CalneTraSesBean bean = new CalneTraSesBean();

	@Before
	public void setUp() throws Exception {
		for (String table : TABLES) {
			sql("truncate table DBA." + table + " restart identity");
		}
		// Each user id sits beside a staff code seeded next; tests pass such pairs together, as S1
		// with u1.
		sql("insert into DBA.ts_usr values ('u1','张三','S1','Y'),('u2','李四','S2','Y'),('boss','王五','S3','Y')");
		sql("insert into DBA.ta_stfcod values ('S1','张三','0001','Y','Y'),('S2','李四','0001','Y','Y'),"
				+ "('S3','王五','0002','Y','Y')");
		// The last value lists a department's managers, separated by semicolons; the visibility
		// test relies on the user of staff S3 being one of them for department 0001.
		sql("insert into DBA.ta_dptcod values ('0001','销售部','Y','赵六;王五'),('0002','市场部','Y','')");
		// G1 belongs to u1 and G2 to u2; the customer restriction for users without watalltrk keys
		// on this owner column.
		sql("insert into DBA.tba_gescod values ('G1','甲公司','u1'),('G2','乙公司','u2')");
		sql("insert into DBA.ts_sysinf values ('EnterCRM','某某公司')");
	}

	// ---------------------------------------------------------------- the jobs

	@Test
	public void addSaleStage() throws Exception {
		// getStageList is flat, id then name then possibility per stage, so element 0 is the new
		// stage's id.
		assertTrue(bean.addOneSaleStage("", stageBean(null, "初步接洽", "20", "3", "7")));
		String id = (String) bean.getStageList("DBA").get(0);
		assertEquals(Arrays.asList(id, "初步接洽", "20"), bean.getStageList("DBA"));
		// Order and stay days are read from the table because the stage list does not carry them.
		assertEquals("3|7", value("select c_order||'|'||c_staydays from DBA.tba_salestage"));
	}

	@Test
	public void editSaleStage() throws Exception {
		String id = stage("初步接洽", "20", "1");
		// Tenant "" here and "DBA" below are expected to reach the same schema; the edit form is
		// XML under strXML.
		String form = bean.getOneSaleStage("", id).get("strXML").toString();
		assertTrue(form, form.contains("<item name=\"c_name\"><![CDATA[初步接洽]]></item>"));
		// The two spaces before selected belong to the expected markup, and contains must match
		// them exactly.
		assertTrue(form, form.contains("<item name=\"c_possibility\" value=\"20\"  selected=\"selected\">20%</item>"));

		assertTrue(bean.upOneSaleStage("", stageBean(id, "需求确认", "40", "2", "10")));
		form = bean.getOneSaleStage("DBA", id).get("strXML").toString();
		assertTrue(form, form.contains("<![CDATA[需求确认]]>"));
		assertTrue(form, form.contains("<item name=\"c_staydays\"><![CDATA[10]]></item>"));
	}

	@Test
	public void deleteSelectedSaleStages() throws Exception {
		String a = stage("接洽", "10", "1");
		String b = stage("方案", "50", "2");
		String c = stage("成交", "100", "3");
		// Deletes the first and third stages; only the middle one should remain.
		assertTrue(bean.delSaleStageList("", new String[] {a, c}));
		assertEquals(Arrays.asList(b, "方案", "50"), bean.getStageList(""));
	}

	@Test
	public void listSaleStages() throws Exception {
		// Created out of order, so the list must be sorted by the order value, not by id or
		// insertion.
		String later = stage("方案", "50", "2");
		String first = stage("接洽", "10", "1");
		JSONArray result = bean.getSaleStageList("", "u1").getJSONArray("result");
		assertEquals(2, result.size());
		assertEquals("接洽", result.getJSONObject(0).getString("name"));
		// In the JSON list the possibility gains a percent sign, while getStageList keeps it bare.
		assertEquals("10%", result.getJSONObject(0).getString("possibility"));
		assertEquals(first, result.getJSONObject(0).getString("cid"));
		assertEquals("方案", result.getJSONObject(1).getString("name"));
		assertEquals(Arrays.asList(first, "接洽", "10", later, "方案", "50"), bean.getStageList(""));
	}

	@Test
	public void reorderSaleStages() throws Exception {
		String a = stage("接洽", "10", "1");
		String b = stage("方案", "50", "2");
		// Ids and new orders are parallel comma lists: a gets 2 and b gets 1, so b then comes
		// first.
		assertTrue(bean.updateStageListOrder("", a + "," + b, "2,1"));
		assertEquals(Arrays.asList(b, "方案", "50", a, "接洽", "10"), bean.getStageList(""));
	}

	@Test
	public void addSalesOpportunity() throws Exception {
		// Even with no stages the add form carries the user id.
		assertTrue(bean.getOneCalneTra("", "u1", "", "toAdd").get("strXML").toString().contains("<item name=\"userid\">u1"));
		String s1 = stage("接洽", "10", "1");
		stage("方案", "50", "2");
		String form = bean.getOneCalneTra("", "u1", "", "toAdd").get("strXML").toString();
		assertTrue(form, form.contains("<item name=\"stageid\" value=\"" + s1 + "\">接洽</item>"));
		// The add form is expected to prefill the create date with today in yyyy-MM-dd, the format
		// today() uses.
		assertTrue(form, form.contains("<item name=\"c_createdate\">" + today() + "</item>"));
		// The staff name reaches the form through u1's staff code S1.
		assertTrue(form, form.contains("<item name=\"stfnam\"><![CDATA[张三]]></item>"));
		// The preselected possibility is expected to be the first stage's, 10.
		assertTrue(form, form.contains("<item name=\"c_possibility\" value=\"10\"  selected=\"selected\">10%</item>"));

		// With no opportunities the highest id comes back as "".
		assertEquals("", bean.getCalneTraMaxID("DBA"));
		assertTrue(bean.addOneCalneTra("", chanceBean("u1", "G1", "年度采购", "2027-03-31", "5000", s1, "3")));
		String id = bean.getCalneTraMaxID("DBA");
		assertEquals("年度采购|5000.00|u1|3", value("select c_subject||'|'||c_amt||'|'||c_user||'|'||c_status"
				+ " from DBA.tba_calnetra where c_id=" + id));
		// An add writes exactly one history row, pointing at the stage given.
		assertEquals("1|" + s1, value("select count(*)||'|'||max(c_salestageid) from DBA.tba_salepropulsion"
				+ " where c_salechanceid=" + id));
		// the first history row goes to the new opportunity, not to the one of the highest id
		sql("insert into DBA.tba_calnetra (c_id, c_subject) values (100, '导入')");
		assertTrue(bean.addOneCalneTra("", chanceBean("u1", "G1", "二期", "2027-03-31", "1", s1, "3")));
		assertEquals("0", value("select count(*) from DBA.tba_salepropulsion where c_salechanceid=100"));
	}

	@Test
	public void linkFollowUpRecord() throws Exception {
		String id = chance("u1", "G1", "项目", "100", stage("接洽", "10", "1"), "3");
		// Two follow-up records without a link; only the one named should gain the opportunity id.
		sql("insert into DBA.tbr_gestrk values (7, null), (8, null)");
		bean.updateTheFollInfo("", id, "7");
		assertEquals(id, value("select c_salechanceid from DBA.tbr_gestrk where c_id=7"));
		assertEquals(null, value("select c_salechanceid from DBA.tbr_gestrk where c_id=8"));
	}

	@Test
	public void editSalesOpportunity() throws Exception {
		String s1 = stage("接洽", "10", "1");
		String s2 = stage("方案", "50", "2");
		String id = chance("u1", "G1", "项目", "100", s1, "3");
		// toUpd loads the stored row, with the customer name joined in for G1.
		String form = bean.getOneCalneTra("", "u1", id, "toUpd").get("strXML").toString();
		assertTrue(form, form.contains("<item name=\"c_subject\"><![CDATA[项目]]></item>"));
		assertTrue(form, form.contains("<item name=\"gesnam\"><![CDATA[甲公司]]></item>"));
		assertTrue(form, form.contains("<item name=\"c_contractdate\">2027-03-31</item>"));
		// The form echoes the current stage as old_stageid, which an update must send back for the
		// stage-change check.
		assertTrue(form, form.contains("<item name=\"old_stageid\">" + s1 + "</item>"));
		assertTrue(form, form.contains("<item name=\"stageid\" value=\"" + s1 + "\" selected=\"selected\">接洽</item>"));

		CalneTraBean edit = chanceBean("u1", "G1", "项目二期", "2027-04-30", "800", s2, "3");
		edit.setC_id(id);
		edit.setold_stageid(s1);
		edit.setGoonam("服务器");
		// Moving from s1 to s2 with old_stageid s1 is a stage change, so a second history row is
		// expected.
		assertTrue(bean.upOneCalneTra("", edit));
		assertEquals("项目二期|800.00|" + s2 + "|服务器", value("select c_subject||'|'||c_amt||'|'||c_stageid||'|'||"
				+ "c_goodnam from DBA.tba_calnetra where c_id=" + id));
		assertEquals("2", value("select count(*) from DBA.tba_salepropulsion where c_salechanceid=" + id));
		// With these columns null, the form is expected to show amount 0 instead of failing.
		sql("update DBA.tba_calnetra set c_subject=null, c_amt=null, c_possibility=null, c_remark=null");
		form = bean.getOneCalneTra("", "u1", id, "toUpd").get("strXML").toString();
		assertTrue(form, form.contains("<item name=\"c_amt\"><![CDATA[0]]></item>"));
	}

	@Test
	public void deleteSelectedOpportunities() throws Exception {
		String s1 = stage("接洽", "10", "1");
		String a = chance("u1", "G1", "甲", "100", s1, "3");
		String b = chance("u1", "G1", "乙", "200", s1, "3");
		// Deleting an opportunity is expected to remove its history rows too.
		assertTrue(bean.delCalneTraList("", new String[] {a}));
		assertEquals(b, value("select group_concat(c_id) from DBA.tba_calnetra"));
		assertEquals(b, value("select group_concat(c_salechanceid) from DBA.tba_salepropulsion"));
	}

	@Test
	public void listOpportunities() throws Exception {
		String s1 = stage("接洽", "10", "1");
		String mine = chance("u1", "G1", "年度采购", "5000", s1, "3");
		chance("u2", "G2", "别人的", "100", s1, "3");
		// u1 lacks watalltrk, so only rows on G1, the customer u1 owns, should be listed.
		java.util.HashMap hm = bean.getCalneTraList("", "S1", "u1", "all", 10, 1, "all", "", "");
		// totalnum is a String, not a number.
		assertEquals("1", hm.get("totalnum"));
		String xml = hm.get("strXML").toString();
		assertEquals(Arrays.asList(mine), rowIds(xml));
		assertTrue(xml, xml.contains("<cell><![CDATA[年度采购]]></cell>"));
		// The customer cell is name^script: mid is the MD5 of a fixed prefix followed by the
		// customer number, G1 here.
		assertTrue(xml, xml.contains("<cell><![CDATA[甲公司^openModSubWin(\"../module/r0511_lst_new.jsp?gesnum=G1&mid="
				+ enterbean.MD5.MD5StrEncodeToStr("calnetra-sid-1G1") + "\""));
		// Cell order: create date, contract date, amount with two decimals, stage name.
		assertTrue(xml, xml.contains("<cell>" + today() + "</cell><cell>2027-03-31</cell><cell>5000.00</cell>"
				+ "<cell><![CDATA[接洽]]></cell>"));
		// A fixed track label, then the owner's staff name.
		assertTrue(xml, xml.contains("<cell><![CDATA[跟踪]]></cell><cell>张三</cell>"));
	}

	@Test
	public void countAndAmountPerStage() throws Exception {
		String s1 = stage("接洽", "10", "1");
		String s2 = stage("成交", "100", "2");
		// Marks s2 as finished so its column gains the finished label.
		sql("update DBA.tba_salestage set c_finish='1' where c_id=" + s2);
		chance("u1", "G1", "甲", "100", s1, "3");
		chance("u1", "G1", "乙", "250.5", s1, "3");
		chance("u2", "G2", "丙", "999", s1, "3");
		// u2's row on G2 is hidden from u1, so stage s1 counts 2 rows worth 100 + 250.5 = 350.50.
		String xml = bean.getCalneTraStatList("", "S1", "u1", "S1").get("strXML").toString();
		assertTrue(xml, xml.contains(">接洽</column>"));
		assertTrue(xml, xml.contains(">成交(已完成)</column>"));
		// The first row holds counts and the second amounts, one cell per stage; the finished
		// stage has 0 in both.
		assertEquals(Arrays.asList("数量", "2", "0", "金额", "350.50", "0"), cells(xml));
		// An empty staff filter is expected to give the same cells as S1.
		assertEquals(cells(xml), cells(bean.getCalneTraStatList("", "S1", "u1", "").get("strXML").toString()));
	}

	@Test
	public void advanceHistoryOfOneOpportunity() throws Exception {
		String s1 = stage("接洽", "10", "1");
		String s2 = stage("方案", "50", "2");
		String id = chance("u1", "G1", "项目", "100", s1, "3");
		CalneTraBean edit = chanceBean("u1", "G1", "项目", "2027-03-31", "100", s2, "3");
		edit.setC_id(id);
		edit.setold_stageid(s1);
		edit.setC_possibility("50");
		edit.setC_remark("已报价");
		bean.upOneCalneTra("", edit);

		// The XML history lists each stage's name, possibility as a percent and remark, oldest
		// first.
		String xml = bean.getChanceHistory("", id).toString();
		assertTrue(xml, xml.contains("<name><![CDATA[接洽]]></name><possibility><![CDATA[10%]]></possibility>"));
		assertTrue(xml, xml.indexOf("接洽") < xml.indexOf("<name><![CDATA[方案]]></name><possibility><![CDATA[50%]]>"
				+ "</possibility><remark><![CDATA[已报价]]></remark>"));
		// The same history as a JSON array in a string, here two entries.
		JSONArray json = JSONArray.parseArray(bean.getChanceHistoryNew("", id));
		assertEquals(2, json.size());
		assertEquals("方案", json.getJSONObject(1).getString("c_name"));
		assertEquals("50%", json.getJSONObject(1).getString("c_possibility"));
		// Only the yyyy-MM- prefix of today is compared, so the day in the stamp is not checked.
		assertTrue(json.getJSONObject(1).getString("c_stagedate").startsWith(today().substring(0, 8)));
	}

	@Test
	public void statisticsReport() throws Exception {
		// With watalltrk, boss sees every customer's rows.
		grantAll("boss");
		String s1 = stage("接洽", "10", "1");
		String s2 = stage("方案", "50", "2");
		chance("u1", "G1", "甲", "100", s1, "3");
		chance("u1", "G1", "乙", "200", s2, "3");
		chance("u2", "G2", "丙", "300", s2, "3");
		// Grouped by stage: s1 has one row of 100, and s2 has two rows, 200 + 300 = 500.00.
		String xml = stats("", "", "", "amt", "stage", "boss");
		assertEquals(Arrays.asList("接洽", "1", "100.00", "方案", "2", "500.00"), cells(xml));
		// Chart points are set elements with the label and value in single quotes.
		assertTrue(xml, xml.contains("<set label='方案' value='500.00' />"));
		// By person, u1 owns 100 + 200 and u2 owns 300, both 300.00.
		assertEquals(Arrays.asList("u1", "2", "300.00", "u2", "1", "300.00"), cells(stats("", "", "", "count",
				"person", "boss")));
		// By month, all three rows fall in the current create month: 100 + 200 + 300 = 600.00.
		assertEquals(Arrays.asList(thisMonth(), "3", "600.00"), cells(stats("", "", "", "count", "month", "boss")));
		// a user without watalltrk counts the opportunities of his own customers only
		assertEquals(Arrays.asList("接洽", "1", "100.00", "方案", "1", "200.00"), cells(stats("", "", "", "amt",
				"stage", "u1")));
		// A null owner is expected to form its own group with an empty label, sorted before u1.
		sql("update DBA.tba_calnetra set c_user=null where c_subject='丙'");
		assertEquals(Arrays.asList("", "1", "300.00", "u1", "2", "300.00"), cells(stats("", "", "", "amt", "person",
				"boss")));
	}

	@Test
	public void statisticsChartData() throws Exception {
		grantAll("boss");
		String s1 = stage("接洽", "10", "1");
		chance("u1", "G1", "甲", "100", s1, "3");
		chance("u2", "G2", "乙", "300", s1, "3");
		// saleOri is an array of [label, count, amount] string triples, one per group.
		assertEquals("[[\"u1\",\"1\",\"100.00\"],[\"u2\",\"1\",\"300.00\"]]", saleOri(chartData("", "", "", "person",
				"boss")));
		assertEquals("[[\"接洽\",\"2\",\"400.00\"]]", saleOri(chartData("", "", "", "stage", "boss")));
		// Without the grant, u1 sees only the row on G1.
		assertEquals("[[\"" + thisMonth() + "\",\"1\",\"100.00\"]]", saleOri(chartData("", "", "", "month", "u1")));
	}

	@Test
	public void drillDownIntoOneStatisticsCell() throws Exception {
		grantAll("boss");
		String s1 = stage("接洽", "10", "1");
		String s2 = stage("方案", "50", "2");
		chance("u1", "G1", "甲", "100", s1, "3");
		chance("u2", "G2", "乙", "300", s2, "3");
		// The last argument names the column clicked, here the stage name.
		JSONArray rows = detail("", "", "stage", "boss", "方案");
		assertEquals(1, rows.size());
		JSONObject row = rows.getJSONObject(0);
		assertEquals("乙", row.getString("subject"));
		assertEquals("300.00", row.getString("amt"));
		assertEquals("李四", row.getString("user"));
		// The contract date comes back with a time part.
		assertEquals("2027-03-31 00:00:00", row.getString("contractdate"));
		// Unlike the list cell, the link part here is the bare page address without the script
		// call.
		assertEquals("乙公司^../module/r0511_lst_new.jsp?gesnum=G2&mid="
				+ enterbean.MD5.MD5StrEncodeToStr("calnetra-sid-1G2"), row.getString("gesnam"));
		sql("update DBA.tba_calnetra set c_contractdate=null where c_subject='甲'");
		row = detail("", "", "person", "boss", "u1").getJSONObject(0);
		assertEquals("甲", row.getString("subject"));
		// A null contract date is expected as "".
		assertEquals("", row.getString("contractdate"));
		// Making u2 inactive must not drop the owner's staff name from detail rows.
		sql("update DBA.ts_usr set c_mrk='N' where c_id='u2'");
		assertEquals("李四", detail("", "", "stage", "boss", "方案").getJSONObject(0).getString("user"));
		assertEquals(2, detail("", "", "month", "boss", thisMonth()).size());
		// A month without rows gives an empty array.
		assertEquals(0, detail("", "", "month", "boss", "1999-01").size());
	}

	@Test
	public void salesTargetsGrid() throws Exception {
		// Values are year, month, stf or dpt, code, then three amounts in the order c_contractamt,
		// c_paymentamt, c_customeramt.
		sql("insert into DBA.tba_salestarget values (2026,2,'stf','S1',800,300,5),(2026,3,'dpt','0001',5000,0,0)");
		String xml = bean.getSalesTargetsInfo("", "u1", "2026", "1", "2026", "3").get("strXML").toString();
		// Each month in the range gets columns named kind|year-month, and none past the end month.
		assertTrue(xml, xml.contains("<column id=\"hte|2026-1\""));
		assertTrue(xml, xml.contains("<column id=\"hte|2026-3\""));
		assertFalse(xml, xml.contains("2026-4"));
		// Row ids are code|type: the all|dpt row first, then each department followed by its
		// staff.
		assertEquals(Arrays.asList("all|dpt", "0001|dpt", "S1|stf", "S2|stf", "0002|dpt", "S3|stf"), rowIds(xml));
		// The all row's first cell is the company name stored for the product; the other cells are
		// blank.
		assertEquals(Arrays.asList("某某公司", "", "", "", "", "", "", "", "", "", "", "", ""), rowCells(xml, "all|dpt"));
		// Staff names are indented with four non-breaking spaces; the three seeded values fill the
		// second month's columns.
		assertEquals(Arrays.asList("&nbsp;&nbsp;&nbsp;&nbsp;张三", "", "", "", "800", "300", "5", "", "", "", "", "",
				""), rowCells(xml, "S1|stf"));
		// Index 7 is the third month's first amount: cell 0 is the name and each month takes three
		// cells.
		assertEquals("5000", rowCells(xml, "0001|dpt").get(7));
		// The grid must read the same whatever the default locale is.
		assertEquals(xml, inLocale(Locale.US, () -> bean.getSalesTargetsInfo("", "u1", "2026", "1", "2026", "3")
				.get("strXML").toString()));
	}

	@Test
	public void setOneSalesTargetCell() throws Exception {
		// Row id, column kind|year-month and a value; a missing target row is created with its
		// other amounts 0, and hke fills c_paymentamt.
		assertTrue(bean.upSalesTargetsForSft("", "S1|stf", "hke|2026-12", 300));
		assertEquals("0|300|0", value("select c_contractamt||'|'||c_paymentamt||'|'||c_customeramt"
				+ " from DBA.tba_salestarget where c_year=2026 and c_month=12 and c_type='stf' and c_stfnum='S1'"));
		// A second write updates the same row, and khs fills c_customeramt, so one row holds 450
		// and 9.
		assertTrue(bean.upSalesTargetsForSft("", "S1|stf", "hke|2026-12", 450));
		assertTrue(bean.upSalesTargetsForSft("", "S1|stf", "khs|2026-12", 9));
		assertEquals("1|0|450|9", value("select count(*)||'|'||max(c_contractamt)||'|'||max(c_paymentamt)||'|'||"
				+ "max(c_customeramt) from DBA.tba_salestarget"));
		// A negative value is rejected with false.
		assertFalse(bean.upSalesTargetsForSft("", "S1|stf", "hte|2026-12", -1));
		// An empty row id is rejected with false.
		assertFalse(bean.upSalesTargetsForSft("", "", "hte|2026-12", 1));
	}

	@Test
	public void contractValueAgainstTarget() throws Exception {
		sql("insert into DBA.tba_salestarget values (2026,5,'stf','S1',800,600,0)");
		// Only contracts flagged '1' count toward a period: u1's flagged row gives 1000.00 to S1,
		// and the row flagged '0' is left out.
		sql("insert into DBA.tbt_salecontracth values (1,'u1',1000,'1','2026-05-05',400),"
				+ "(2,'u2',500,'1','2026-05-06',0),(3,'u1',99,'0','2026-05-07',0),(4,'u1',70,'1','2026-06-01',0),"
				+ "(5,'boss',30,'1','2026-05-09',0)");
		String xml = bean.getSalesContractValueInfo("", "u1", "2026", "5", "", "").get("strXML").toString();
		// The response holds two grids; split at grid2 so each one's rows are read apart.
		String grid1 = xml.substring(0, xml.indexOf("<rows name=\"grid2\">"));
		String grid2 = xml.substring(xml.indexOf("<rows name=\"grid2\">"));
		assertEquals(Arrays.asList("&nbsp;&nbsp;&nbsp;&nbsp;张三", "800", "1000.00", "", "", "70.00", "", "", "",
				""), rowCells(grid1, "S1|stf"));
		// Department 0001 adds u1 and u2: 1000 + 500 = 1500.00; the all row also adds boss's 30,
		// giving 1530.00.
		assertEquals("1500.00", rowCells(grid1, "0001|dpt").get(2));
		assertEquals("1530.00", rowCells(grid1, "all|dpt").get(2));
		// grid2 takes amount minus the last contract value: 1000 - 400 = 600.00 for u1.
		assertEquals(Arrays.asList("&nbsp;&nbsp;&nbsp;&nbsp;张三", "600", "600.00", "", "", "70.00", "", "", "", ""),
				rowCells(grid2, "S1|stf"));
		// Adding u2's 500 - 0 gives 1100.00 for department 0001.
		assertEquals("1100.00", rowCells(grid2, "0001|dpt").get(2));
	}

	// ------------------------------------------------ the rules the jobs rest on

	@Test
	public void listShowsTheRowsAUserMaySee() throws Exception {
		String s1 = stage("接洽", "10", "1");
		String a = chance("u1", "G1", "甲", "100", s1, "3");
		String b = chance("u2", "G2", "乙", "200", s1, "3");
		String c = chance("boss", "G2", "丙", "300", s1, "3");
		// For u1, a filter of all, S1 or "" lists the same own row.
		assertEquals(Arrays.asList(a), list("S1", "u1", "all"));
		assertEquals(Arrays.asList(a), list("S1", "u1", "S1"));
		assertEquals(Arrays.asList(a), list("S1", "u1", ""));
		// Naming another staff code lists that staff's row; an unknown code lists none.
		assertEquals(Arrays.asList(b), list("S1", "u1", "S2"));
		assertEquals(Arrays.asList(), list("S1", "u1", "S7"));
		// 王五 manages department 0001: with PURADMINMODE M he sees its staff's rows, else his own
		assertEquals(Arrays.asList(c), list("S3", "boss", "all"));
		sql("insert into DBA.ts_opt values ('PURADMINMODE','M')");
		// With mode M he sees the department's staff rows, b and a, but not his own c.
		assertEquals(Arrays.asList(b, a), list("S3", "boss", "all"));
		grantAll("boss");
		// With the grant added he sees all three, newest first.
		assertEquals(Arrays.asList(c, b, a), list("S3", "boss", "all"));
	}

	@Test
	public void listPagesSortsAndFilters() throws Exception {
		grantAll("u1");
		String s1 = stage("接洽", "10", "1");
		String s2 = stage("方案", "50", "2");
		String a = chance("u1", "G1", "服务器采购", "300", s1, "3");
		String b = chance("u1", "G2", "软件", "100", s2, "3");
		String c = chance("u1", "G1", "网络改造", "200", s2, "1");
		// Page size 1, page 2, sorted on c_amt with '2' (ascending) and status 3; of b 100 and a
		// 300, page 2 holds a.
		java.util.HashMap hm = bean.getCalneTraList("", "S1", "u1", "all", 1, 2, "all", "c_amt", "2", "3", "");
		assertEquals("2", hm.get("totalnum"));
		assertEquals(Arrays.asList(a), rowIds(hm.get("strXML").toString()));
		// '1' sorts descending and '2' ascending.
		assertEquals(Arrays.asList(a, b), listOf("all", "c_amt", "1", null, null));
		assertEquals(Arrays.asList(b, a), listOf("all", "c_amt", "2", null, null));
		// An unknown sort key falls back to newest first.
		assertEquals(Arrays.asList(b, a), listOf("all", "no_such_column", "1", null, null));
		// c has status 1 and is listed only when status 1 is asked for.
		assertEquals(Arrays.asList(c), listOf("all", "", "", "1", null));
		// A stage filter combined with an empty status lists b but not c.
		assertEquals(Arrays.asList(b), listOf(s2, "", "", "", null));
		assertEquals(Arrays.asList(c), listOf(s2, "", "", "1", null));
		// The keyword matches part of a customer name, and is trimmed before it matches part of a
		// subject.
		assertEquals(Arrays.asList(b), listOf("all", "", "", "", "乙公"));
		assertEquals(Arrays.asList(a), listOf("all", "", "", "", " 服务器 "));
		// This user's setting switches the list's labels and fixed cell text to English.
		sql("insert into DBA.ts_usrset values ('u1','LANGUAGEFLG','en-us')");
		String xml = bean.getCalneTraList("", "S1", "u1", "all", 10, 1, "all", "", "").get("strXML").toString();
		assertTrue(xml, xml.contains(">Customer name</column>"));
		assertTrue(xml, xml.contains("<cell><![CDATA[Track]]></cell>"));
	}

	@Test
	public void onlyAStageChangeWritesAHistoryRow() throws Exception {
		String s1 = stage("接洽", "10", "1");
		String s2 = stage("方案", "50", "2");
		String id = chance("u1", "G1", "项目", "100", s1, "3");
		// An old stage date lets the test see whether an update touches it.
		sql("update DBA.tba_calnetra set c_stagedate='2026-01-01' where c_id=" + id);
		CalneTraBean edit = chanceBean("u1", "G1", "项目", "2027-03-31", "150", s1, "3");
		edit.setC_id(id);
		edit.setold_stageid(s1);
		// With the same stage before and after, history stays at one row and the stage date keeps
		// its old value.
		assertTrue(bean.upOneCalneTra("", edit));
		assertEquals("1|2026-01-01", value("select count(*)||'|'||(select substring(c_stagedate,1,10) from"
				+ " DBA.tba_calnetra) from DBA.tba_salepropulsion"));
		edit.setC_stageid(s2);
		// A stage change adds a history row and sets the stage date to today.
		assertTrue(bean.upOneCalneTra("", edit));
		assertEquals("2|" + today(), value("select count(*)||'|'||(select substring(c_stagedate,1,10) from"
				+ " DBA.tba_calnetra) from DBA.tba_salepropulsion"));
	}

	@Test
	public void statisticsFilterByDateAmountAndPerson() throws Exception {
		grantAll("boss");
		String s1 = stage("接洽", "10", "1");
		String a = chance("u1", "G1", "甲", "100", s1, "3");
		String b = chance("u2", "G2", "乙", "300", s1, "3");
		String c = chance("u1", "G1", "丙", "500", s1, "3");
		sql("update DBA.tba_calnetra set c_createdate='2026-03-31 18:00:00', c_contractdate='2026-06-30' where c_id=" + a);
		sql("update DBA.tba_calnetra set c_createdate='2025-12-01 00:00:00' where c_id=" + c);
		sql("update DBA.tba_calnetra set c_createdate='2026-04-15 09:00:00' where c_id=" + b);
		// the end date counts its whole day
		assertEquals(Arrays.asList("2026-03", "1", "100.00"), cells(statsDates("2026-01-01", "2026-03-31", "", "")));
		// A create-date range covers only b, and a contract-date range only a.
		assertEquals(Arrays.asList("2026-04", "1", "300.00"), cells(statsDates("2026-04-01", "2026-04-30", "", "")));
		assertEquals(Arrays.asList("2026-03", "1", "100.00"), cells(statsDates("", "", "2026-06-01", "2026-06-30")));
		// '>=' 300 keeps b and c; '<' 300 keeps a.
		assertEquals(Arrays.asList("u1", "1", "500.00", "u2", "1", "300.00"), cells(stats(">=", "300", "", "amt",
				"person", "boss")));
		assertEquals(Arrays.asList("u1", "1", "100.00"), cells(stats("<", "300", "", "amt", "person", "boss")));
		// An empty operator with an amount is expected to act as '>', so 300 itself is left out
		// and only 500 counts.
		assertEquals(Arrays.asList("u1", "1", "500.00"), cells(stats("", "300", "", "amt", "person", "boss")));
		// The usrid argument limits the rows to that owner.
		assertEquals(Arrays.asList("u2", "1", "300.00"), cells(stats("", "", "u2", "amt", "person", "boss")));
		// The chart data takes '=' as well.
		assertEquals("[[\"u1\",\"1\",\"500.00\"]]", saleOri(bean.getStatisticsForCalneTraEchars("", "", "", "", "",
				"=", "500", "u1", "amt", "person", "boss")));
		assertEquals(1, bean.getOneStatisticsCalneTraDetail("", "2026-04-01", "2026-04-30", "", "", "", "", "", "amt",
				"person", "boss", "u2").getJSONArray("result").size());
		// the end dates read the same in any locale
		assertEquals(Arrays.asList("2026-03", "1", "100.00"), cells(inLocale(Locale.US, () -> statsDates("",
				"2026-03-31", "", "2026-06-30"))));
		// In a US default locale the drill-down's end dates still filter correctly.
		assertEquals(1, inLocale(Locale.US, () -> bean.getOneStatisticsCalneTraDetail("", "", "2026-04-30", "",
				"2027-03-31", "", "", "", "amt", "person", "boss", "u2")).getJSONArray("result").size());
	}

	@Test
	public void anAmountOperatorThatIsNotAComparison() throws Exception {
		grantAll("boss");
		String s1 = stage("接洽", "10", "1");
		chance("u1", "G1", "甲", "100", s1, "3");
		chance("u2", "G2", "乙", "300", s1, "3");
		// A value in the operator slot that is not a comparison.
		String op = " or 1=1 or c_amt=";
		// the report falls back to ">"
		assertEquals(Arrays.asList("u2", "1", "300.00"), cells(stats(op, "200", "", "amt", "person", "boss")));
		// Chart data and drill-down are expected to reject it with EJBException.
		try {
			bean.getStatisticsForCalneTraEchars("", "", "", "", "", op, "200", "", "amt", "person", "boss");
			fail("chart data took the operator");
		} catch (EJBException expected) {
		}
		try {
			bean.getOneStatisticsCalneTraDetail("", "", "", "", "", op, "200", "", "amt", "person", "boss", "u1");
			fail("drill-down took the operator");
		} catch (EJBException expected) {
		}
	}

	@Test
	public void emptyFieldsTakeTheirDefaults() throws Exception {
		// Empty order and stay days are expected to be saved as 0.
		assertTrue(bean.addOneSaleStage("", stageBean(null, "接洽", "10", "", "")));
		String s1 = (String) bean.getStageList("").get(0);
		assertEquals("0|0", value("select c_order||'|'||c_staydays from DBA.tba_salestage"));
		assertTrue(bean.upOneSaleStage("", stageBean(s1, "接洽", "10", "", "")));
		// An update without a finish value is expected to store 0.
		assertEquals("0", value("select c_finish from DBA.tba_salestage"));

		CalneTraBean chance = chanceBean("u1", "G1", "项目", "2027-03-31", "", s1, null);
		assertTrue(bean.addOneCalneTra(null, chance));
		// Empty amount and null status are expected as 0.00 and -1, and a null tenant as schema
		// DBA.
		assertEquals("0.00|-1|", value("select c_amt||'|'||c_status||'|'||c_finddate from DBA.tba_calnetra"));
		try {
			// A contract date that does not parse raises EJBException, and the count below shows
			// nothing was saved.
			bean.addOneCalneTra("", chanceBean("u1", "G1", "项目", "不是日期", "1", s1, "3"));
			fail("a date that is none was saved");
		} catch (EJBException expected) {
		}
		assertEquals("1", value("select count(*) from DBA.tba_calnetra"));
		// no contract date, on add and on edit, is stored as none and shown empty
		chance.setC_id(bean.getCalneTraMaxID("DBA"));
		chance.setold_stageid(s1);
		chance.setC_contractdate("");
		assertTrue(bean.upOneCalneTra("", chance));
		chance.setC_contractdate(null);
		assertTrue(bean.addOneCalneTra("", chance));
		// count(c_contractdate) counts non-null values only, so 0 means both rows hold none.
		assertEquals("2|0", value("select count(*)||'|'||count(c_contractdate) from DBA.tba_calnetra"));
		assertTrue(bean.getOneCalneTra("", "u1", chance.getC_id(), "toUpd").get("strXML").toString()
				.contains("<item name=\"c_contractdate\"></item>"));
		// Status -1 lists both rows saved with the default status.
		assertEquals(2, listOf("all", "", "", "-1", null).size());
	}

	@Test
	public void namesWithAQuote() throws Exception {
		// A quote in a stage name; element 1 of getStageList is the name.
		String s1 = stage("O'Neil", "10", "1");
		assertEquals("O'Neil", bean.getStageList("").get(1));
		String id = chance("u1", "G1", "Bob's deal", "100", s1, "3");
		assertEquals("Bob's deal", value("select c_subject from DBA.tba_calnetra where c_id=" + id));
		grantAll("u1");
		// Keyword matching ignores case: bob's finds Bob's deal.
		assertEquals(Arrays.asList(id), listOf("all", "", "", "", "bob's"));
		// A quote in the user id must not break the query; it just matches nothing.
		assertEquals(Arrays.asList(), list("S1", "u1'", "S1"));
		assertEquals("Bob's deal", detail("", "", "stage", "u1", "O'Neil").getJSONObject(0).getString("subject"));
		assertEquals(Arrays.asList(), cells(stats("", "", "", "amt", "stage", "u1'")));
		// Parsed with a real XML parser so the label attribute's escaping is checked, not only its
		// text.
		Element set = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(
				new StringReader(stats("", "", "", "amt", "stage", "u1")))).getElementsByTagName("set").item(0);
		assertEquals("O'Neil", set.getAttribute("label"));
		// a double quote in a stage name, a subject and a customer name
		sql("update DBA.tba_gescod set c_gesnam='\"甲\"公司'");
		chance("u1", "G1", "27\" 显示器", "100", stage("\"A\"级", "20", "2"), "3");
		// The JSON stage list keeps double quotes as written.
		assertEquals("\"A\"级", bean.getSaleStageList("", "u1").getJSONArray("result").getJSONObject(1).getString("name"));
		JSONObject row = detail("", "", "stage", "u1", "\"A\"级").getJSONObject(0);
		assertEquals("27\" 显示器", row.getString("subject"));
		assertTrue(row.getString("gesnam").startsWith("\"甲\"公司^"));
	}

	@Test
	public void aFailingReorderChangesNothing() throws Exception {
		String a = stage("接洽", "10", "1");
		String b = stage("方案", "50", "2");
		// A non-numeric order makes the call return false, and both stages keep their old order.
		assertFalse(bean.updateStageListOrder("", a + "," + b, "5,x"));
		assertEquals(Arrays.asList(a, "接洽", "10", b, "方案", "50"), bean.getStageList(""));
	}

	// ---------------------------------------------------------------- helpers

	private static void sql(String statement) throws Exception {
		// Each call opens and closes its own usr connection on schema DBA.
		Connection conn = DBConnectionManager.getInstance().getConnection("usr", "DBA");
		try {
			conn.createStatement().executeUpdate(statement);
		} finally {
			conn.close();
		}
	}

	private static String value(String query) throws Exception {
		Connection conn = DBConnectionManager.getInstance().getConnection("usr", "DBA");
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(query);
			// Only the first column of the first row; null when there is no row.
			return rs.next() ? rs.getString(1) : null;
		} finally {
			conn.close();
		}
	}

	private static void grantAll(String user) throws Exception {
		// A type U grant of watalltrk makes PrgForCstQry add no customer condition for this user.
		sql("insert into DBA.ts_usrprm values ('watalltrk','U','" + user + "')");
	}

	private static <T> T inLocale(Locale locale, Callable<T> job) throws Exception {
		Locale saved = Locale.getDefault();
		// The default locale is JVM-wide; finally restores it even when the job throws, so no
		// other test sees it.
		Locale.setDefault(locale);
		try {
			return job.call();
		} finally {
			Locale.setDefault(saved);
		}
	}

	private static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	private static String thisMonth() {
		// yyyy-MM, the label the month statistics are expected to use.
		return today().substring(0, 7);
	}

	private static SaleStageBean stageBean(String id, String name, String possibility, String order, String staydays) {
		SaleStageBean stage = new SaleStageBean();
		stage.setC_id(id);
		stage.setC_name(name);
		stage.setC_possibility(possibility);
		stage.setC_order(order);
		stage.setC_staydays(staydays);
		return stage;
	}

	private String stage(String name, String possibility, String order) throws Exception {
		// Stay days are always 7 here.
		bean.addOneSaleStage("", stageBean(null, name, possibility, order, "7"));
		// max(c_id) is the new stage because ids only grow after the truncate.
		return value("select max(c_id) from DBA.tba_salestage");
	}

	private static CalneTraBean chanceBean(String user, String gesnum, String subject, String contractdate,
			String amt, String stageid, String status) {
		CalneTraBean chance = new CalneTraBean();
		chance.setC_user(user);
		chance.setC_gesnum(gesnum);
		chance.setC_subject(subject);
		chance.setC_contractdate(contractdate);
		chance.setC_amt(amt);
		chance.setC_stageid(stageid);
		// Every opportunity made here has possibility 10.
		chance.setC_possibility("10");
		chance.setStatus(status);
		return chance;
	}

	private String chance(String user, String gesnum, String subject, String amt, String stageid, String status) {
		bean.addOneCalneTra("", chanceBean(user, gesnum, subject, "2027-03-31", amt, stageid, status));
		// The highest id is the one just added, as long as no row with a higher id was inserted by
		// hand.
		return bean.getCalneTraMaxID("DBA");
	}

	private List<String> list(String stfcod, String userid, String stfnum) {
		// Page 1 of up to 10 rows, any stage, default order.
		return rowIds(bean.getCalneTraList("", stfcod, userid, stfnum, 10, 1, "all", "", "").get("strXML").toString());
	}

	private List<String> listOf(String stageid, String key, String order, String status, String keyword) {
		// The longer overload adds a status filter and a keyword after the sort key and direction.
		return rowIds(bean.getCalneTraList("", "S1", "u1", "all", 10, 1, stageid, key, order, status, keyword)
				.get("strXML").toString());
	}

	private String stats(String symbol, String amt, String usrid, String state, String type, String user) {
		// No date bounds; tenant "" for every call.
		return bean.getStatisticsForCalneTra("", "", "", "", "", symbol, amt, usrid, state, type, user).get("strXML")
				.toString();
	}

	private String statsDates(String creatstart, String creatend, String contractstart, String contractend) {
		// Always amounts grouped by month as seen by boss.
		return bean.getStatisticsForCalneTra("", creatstart, creatend, contractstart, contractend, "", "", "", "amt",
				"month", "boss").get("strXML").toString();
	}

	private JSONObject chartData(String symbol, String amt, String usrid, String type, String user) {
		return bean.getStatisticsForCalneTraEchars("", "", "", "", "", symbol, amt, usrid, "amt", type, user);
	}

	private static String saleOri(JSONObject chart) {
		return chart.getJSONObject("tuo_sale_from").getJSONArray("saleOri").toJSONString();
	}

	private JSONArray detail(String symbol, String amt, String type, String user, String colNam) {
		return bean.getOneStatisticsCalneTraDetail("", "", "", "", "", symbol, amt, "", "amt", type, user, colNam)
				.getJSONArray("result");
	}

	private static List<String> rowIds(String xml) {
		List<String> ids = new ArrayList<String>();
		// Captures each row id in document order, the order the bean wrote them.
		Matcher m = Pattern.compile("<row id=\"([^\"]*)\">").matcher(xml);
		while (m.find()) {
			ids.add(m.group(1));
		}
		return ids;
	}

	/** The cells of all rows, a link's text in place of the link. */
	private static List<String> cells(String xml) {
		List<String> cells = new ArrayList<String>();
		// Lazy match with optional CDATA wrappers, so a cell ends at its own </cell>.
		Matcher m = Pattern.compile("<cell>(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?</cell>").matcher(xml);
		while (m.find()) {
			// Strips anchor tags and everything from ^ on, leaving only a cell's visible text.
			cells.add(m.group(1).replaceAll("<a [^>]*>|</a>|\\^.*", ""));
		}
		return cells;
	}

	private static List<String> rowCells(String xml, String rowId) {
		// Cuts from the row's start to its first </row>; an unknown row id makes indexOf -1 and
		// substring throw.
		String row = xml.substring(xml.indexOf("<row id=\"" + rowId + "\">"));
		return cells(row.substring(0, row.indexOf("</row>")));
	}
}
