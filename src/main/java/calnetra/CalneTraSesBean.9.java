package calnetra;
import com.alibaba.fastjson.JSONObject;

import common.cache.urlfilter.UrlFilterCache;
import common.db.DBConnectionManager;
import common.log.Logger;
import common.utils.PrgForCstQry;
import common.utils.Utils;
import enterbean.MD5;
import enterepknl.UsrPrmSesEJBBean;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;

import javax.ejb.EJBException;

public class CalneTraSesBean {

	DBConnectionManager manager = DBConnectionManager.getInstance();
	static Logger log = new Logger();
	String strCommonIP = "";
	String strCommonUser = "";

	private HashMap getContractBalaamt(String tenantID, boolean isCn,Vector vctSortDate, Vector vctDptAndStf) {
		// 定义参数
		HashMap hm = new HashMap();
		// 定义数据库连接
		Connection conn = null;
		String strSql = "";

		// 定义要返回给页面的XML字符串
		StringBuffer strXML = new StringBuffer();
		StringBuffer strHeadXML = new StringBuffer();
		StringBuffer strDataXML = new StringBuffer();

		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}

			strXML.append("<rows name=\"grid2\">");
			strXML.append("<head>");

			if (vctSortDate.size() > 0) {
				String headParam = "";
				String rowcout1 = "";
				String rowcout2 = "";
				String rowcout3 = "";

				strHeadXML.append(
						"<column type=\"ro\" id=\"name\" color=\"#C9DDF2\" align=\"left\" sort=\"na\" width=\"200\">用户</column>");

				// vctSortDate 每三项为一组：年月、年、月
				for (int i = 0; i < vctSortDate.size(); i++) {
					// 表头参数
					headParam = headParam + (isCn == true ? ",目标,完成,%" : ",Target,Finish,%");

					String tmpYearMonth = vctSortDate.get(i).toString().trim();

					if (rowcout1.equals("")) {
						rowcout1 = "c" + Integer.toString(i + 1);
					} else {
						rowcout1 = rowcout1 + "+c" + Integer.toString(i + 1);
					}
					if (rowcout2.equals("")) {
						rowcout2 = "c" + Integer.toString(i + 2);
					} else {
						rowcout2 = rowcout2 + "+c" + Integer.toString(i + 2);
					}
					if (rowcout3.equals("")) {
						rowcout3 = "c" + Integer.toString(i + 3);
					} else {
						rowcout3 = rowcout3 + "+c" + Integer.toString(i + 3);
					}

					String tmpsum = "+c" + Integer.toString(i + 2) + "/" + "+c" + Integer.toString(i + 1);
					strHeadXML.append("<column id=\"hte|" + tmpYearMonth
							+ "\" align=\"right\" sort=\"na\" width=\"60\" type=\"num\" >" + tmpYearMonth + "</column>");
					strHeadXML.append("<column id=\"hke|" + tmpYearMonth
							+ "\" align=\"right\" sort=\"na\" width=\"60\" type=\"num\" >#cspan</column>");
					strHeadXML.append("<column id=\"khs|" + tmpYearMonth
							+ "\" align=\"right\" sort=\"na\" width=\"60\" type=\"num[=" + tmpsum
							+ "*100]\" >#cspan</column>");

					i = i + 2;
				}

				// 合计列
				strHeadXML.append("<column id=\"chte\" align=\"right\" sort=\"na\" width=\"60\" color=\"#C9DDF2\" type=\"num[="
						+ rowcout1 + "]\">" + (isCn == true ? "合计" : "Total") + "</column>");
				strHeadXML.append("<column id=\"chke\" align=\"right\" sort=\"na\" width=\"60\" color=\"#C9DDF2\" type=\"num[="
						+ rowcout2 + "]\">#cspan</column>");
				strHeadXML.append("<column id=\"ckhs\" align=\"right\" sort=\"na\" width=\"60\" color=\"#C9DDF2\" type=\"num[=(("
						+ rowcout2 + ")/(" + rowcout1 + "))" + "*100]\">#cspan</column>");
				strHeadXML.append("<beforeInit>");
				strHeadXML.append("<call command=\"attachHeader\">");
				strHeadXML.append("<param><![CDATA[#rspan," + (isCn == true ? "目标,完成,%" : "Target,Finish,%") + headParam
						+ "]]></param>");
				strHeadXML.append("</call>");
				strHeadXML.append("</beforeInit>");
			}

			conn = manager.getConnection("usr", tenantID);
			Statement stmt = conn.createStatement();

			if (vctDptAndStf.size() > 0) {
				for (int i = 0; i < vctDptAndStf.size();) {
					String stfnum = vctDptAndStf.get(i).toString().trim(); // 编号
					String stfnam = vctDptAndStf.get(i + 1).toString().trim(); // 用户名
					String type = vctDptAndStf.get(i + 2).toString().trim(); // dpt
																				// 表示部门，其他表示用户
					String position = vctDptAndStf.get(i + 3).toString().trim(); // 树形的层级
																					// 缩进的位置

					for (int z = 0; z < Integer.valueOf(position); z++) {
						stfnam = "&nbsp;&nbsp;" + stfnam;
					}
					String usr_id = "";

					if (type.equals("dpt")) {
						if (!stfnum.equals("all")) {
							usr_id = getUsrIdStrByMoreDptnum(tenantID, stfnum);
						}
					} else {
						ArrayList al_Tmp = new ArrayList();
						al_Tmp = getUseridForStfnum(tenantID, stfnum);
						if (al_Tmp.size() > 0) {
							usr_id = "'" + al_Tmp.get(0).toString().trim() + "'";
						}
					}

					if (usr_id.equals("")) {
						usr_id = "'::&&'";
					}

					if (vctSortDate.size() > 0) {
						strDataXML.append("<row id=\"" + stfnum + "|" + type + "\">");
						strDataXML.append("<cell><![CDATA[" + stfnam + "]]></cell>");

						for (int i1 = 0; i1 < vctSortDate.size(); i1++) {
							String tmpSql = "";
							String tmpDate = "";
							if (!vctSortDate.get(i1).toString().trim().equals("")) {
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
								Date timeDate = null;
								try {
									timeDate = sdf.parse(vctSortDate.get(i1).toString().trim());
								} catch (ParseException e) {
									e.printStackTrace();
								}
								java.sql.Date dateTime = new java.sql.Date(timeDate.getTime());
								tmpDate = dateTime.toString().trim().substring(0, dateTime.toString().trim().lastIndexOf("-"));
							}

							tmpSql = " SELECT c_paymentamt FROM " + tenantID
									+ ".tba_salestarget where c_stfnum='" + stfnum + "' and c_type='" + type + "' "
									+ " and c_year=" + vctSortDate.get(i1 + 1).toString().trim() + " and c_month="
									+ vctSortDate.get(i1 + 2).toString().trim() + " ";

							if (stfnum.equals("all")) {
								strSql = " SELECT sum(c_balaamt) as c_amt,( " + tmpSql + " ) as c_contractamt  FROM " + tenantID
										+ ".v_contractbalaamt " + " WHERE c_subdate LIKE '" + tmpDate + "%' ";

							} else {
								strSql = " SELECT sum(c_balaamt) as c_amt,( " + tmpSql + " ) as c_contractamt  FROM " + tenantID
										+ ".v_contractbalaamt " + " WHERE c_stfnum IN (" + usr_id + ") AND c_subdate LIKE '"
										+ tmpDate + "%' ";
							}

							ResultSet rs = stmt.executeQuery(strSql);
							if (rs.next()) {
								strDataXML.append("<cell>"
										+ (rs.getString("c_contractamt") == null ? "" : rs.getString("c_contractamt").trim())
										+ "</cell>");
								strDataXML.append(
										"<cell>" + (rs.getString("c_amt") == null ? "" : rs.getString("c_amt").trim()) + "</cell>");
								String z = "";
								strDataXML.append("<cell>" + z + "</cell>");
							} else {
								strDataXML.append("<cell>" + "" + "</cell>");
								strDataXML.append("<cell>" + "" + "</cell>");
								strDataXML.append("<cell>" + "" + "</cell>");
							}

							i1 = i1 + 2;
							rs.close(); 
						}
						strDataXML.append("<cell>" + "" + "</cell>");
						strDataXML.append("<cell>" + "" + "</cell>");
						strDataXML.append("<cell>" + "" + "</cell>");
						strDataXML.append("</row>");
					}
					i = i + 4;
				}

			}

			stmt.close();

			strXML.append(strHeadXML);
			strXML.append("</head>");
			strXML.append(strDataXML);
			strXML.append("</rows>");

			hm.put("strXML", strXML);

		} catch (Exception ex) {
			System.err.println("CalneTraSesBean-->getContractBalaamt-->strSql=" + strSql);
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (conn != null) {
					manager.freeConnection("usr" + tenantID, conn);
				}
			} catch (Exception e) {
				throw new EJBException(e.getMessage());
			}
		}
		return hm;
	}

	// 按阶段、月份或人员查询销售机会明细
	public JSONObject getOneStatisticsCalneTraDetail(String tenantID, String creatstart, String creatend,
			String contractstart, String contractend, String symbol, String amt, String usrid, String state,
			String type, String usr_id, String colNam) {

		Connection conn = null;
		String strSql = "";
		boolean available = false;
		StringBuilder strJson = new StringBuilder();
		int number = 0;
		String createnddate = "";
		String conenddate = "";
		String tempsql = "";
		// 查询条件的参数值，按占位符顺序
		ArrayList<String> sqlParams = new ArrayList<String>();

		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}

			if (!creatend.equals("")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date timeDate = null;
				try {
					timeDate = sdf.parse(creatend);
				} catch (ParseException e) {
					timeDate = new Date();
				}

				java.sql.Date dateTime = new java.sql.Date(timeDate.getTime());

				int days = 1;
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(dateTime);
				cal.add(cal.DATE, days);
				Date d = cal.getTime();
				DateFormat df = DateFormat.getDateInstance(); // 使用默认的时间格式输出

				createnddate = df.format(d);

			}
			if (!contractend.equals("")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date timeDate = null;
				try {
					timeDate = sdf.parse(contractend);
				} catch (ParseException e) {
					timeDate = new Date();
				}

				java.sql.Date dateTime = new java.sql.Date(timeDate.getTime());

				int days = 1;
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(dateTime);
				cal.add(cal.DATE, days);
				Date d = cal.getTime();
				DateFormat df = DateFormat.getDateInstance(); // 使用默认的时间格式输出

				conenddate = df.format(d);

			}
			if (!creatstart.equals("")) {
				tempsql = " and q.c_createdate>?";
				sqlParams.add(creatstart);
			}
			if (!createnddate.equals("")) {
				tempsql = tempsql + " and q.c_createdate<?";
				sqlParams.add(createnddate);
			}
			if (!contractstart.equals("")) {
				tempsql = tempsql + " and q.c_contractdate>?";
				sqlParams.add(contractstart);
			}
			if (!conenddate.equals("")) {
				tempsql = tempsql + " and q.c_contractdate<?";
				sqlParams.add(conenddate);
			}
			if (!amt.equals("")) {

				if (symbol.equals("")) {
					symbol = ">";
				}
				symbol = symbol.trim();
				if (!(symbol.equals("=") || symbol.equals(">") || symbol.equals("<") || symbol.equals(">=")
						|| symbol.equals("<=") || symbol.equals("<>") || symbol.equals("!="))) {
					throw new IllegalArgumentException("Unsupported comparison operator: " + symbol);
				}

				tempsql = tempsql + " and q.c_amt" + symbol + "?";
				sqlParams.add(amt);
			}
			if (!usrid.equals("")) {
				tempsql = tempsql + " and q.c_user=?";
				sqlParams.add(usrid);
			}

			UsrPrmSesEJBBean usrPrmSesEJB = new UsrPrmSesEJBBean();
			Vector vct = new Vector(usrPrmSesEJB.getUsrLstActive(tenantID));
			String prvlg = PrgForCstQry.getCustomQryPrilege(tenantID, usr_id);

			// 判断是按什么条件查询
			if (type.equals("stage")) {

				tempsql = tempsql
						+ " and q.c_stageid in ( select c_id from " + tenantID + ".tba_salestage where c_name =? )";
				sqlParams.add(colNam);

				strSql = " SELECT c_gesnum,c_subject " + ",(select c_gesnam from  " + tenantID + ".tba_gescod aa where aa.c_gesnum = q.c_gesnum ) as c_gesnam "
						+ ", q.c_createdate, q.c_contractdate ,q.c_amt,q.c_user " + " FROM " + tenantID
						+ ".tba_calnetra as q where 1=1 " + tempsql + prvlg.replaceFirst("c_gesnum", "q.c_gesnum") + "  order by q.c_stageid ";
				available = true;
			} else if (type.equals("month")) {
				tempsql = tempsql
						+ " and q.c_stageid in ( select c_id from  "
						+ tenantID + ".tba_salestage where c_createdate like ? )";
				sqlParams.add(colNam + "%");

				strSql = " SELECT c_gesnum,c_subject " + ",(select c_gesnam from  " + tenantID + ".tba_gescod aa where aa.c_gesnum = q.c_gesnum ) as c_gesnam "
						+ ", q.c_createdate, q.c_contractdate ,q.c_amt,q.c_user " + " FROM " + tenantID
						+ ".tba_calnetra as q where 1=1 " + tempsql + prvlg.replaceFirst("c_gesnum", "q.c_gesnum") + "  order by q.c_stageid ";
				available = true;
			} else if (type.equals("person")) {
				tempsql = tempsql
						+ " and q.c_stageid in ( select c_id from  "
						+ tenantID + ".tba_salestage where c_user =? )";
				sqlParams.add(colNam);

				strSql = " SELECT c_gesnum,c_subject " + ",(select c_gesnam from  " + tenantID + ".tba_gescod aa where aa.c_gesnum = q.c_gesnum ) as c_gesnam "
						+ ", q.c_createdate, q.c_contractdate ,q.c_amt,q.c_user " + " FROM " + tenantID
						+ ".tba_calnetra as q where 1=1 " + tempsql + prvlg.replaceFirst("c_gesnum", "q.c_gesnum") + "  order by q.c_stageid ";
				available = true;
			}

			// 定义要返回给页面的JSON字符串
			strJson.append("{\"result\":[");

			if (available) {
				// 获取sid
				String sid = UrlFilterCache.getInstance("").getUrlFilter("", "entersoft-sid").getParameter();
				conn = manager.getConnection("usr", tenantID);
				PreparedStatement stmt = conn.prepareStatement(strSql);
				for (int p = 0; p < sqlParams.size(); p++) {
					stmt.setString(p + 1, sqlParams.get(p));
				}
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					++number;

					strJson.append("{\"subject\":\"" + Utils.nullToSpace(rs.getString("c_subject")) + "\",");

					String myMenuStr = MD5.MD5StrEncodeToStr(sid + Utils.nullToSpace(rs.getString("c_gesnum")));
					strJson.append("\"gesnam\":\"" + Utils.nullToSpace(rs.getString("c_gesnam")) + "^" + "../module/r0511_lst_new.jsp?gesnum=" + Utils.nullToSpace(rs.getString("c_gesnum")) + "&mid=" + myMenuStr + "\",");

					strJson.append(
							"\"createdate\":\"" + Utils.nullToSpace(rs.getString("c_createdate")).substring(0, 19) + "\",");
					strJson.append("\"contractdate\":\"" + Utils.nullToSpace(rs.getString("c_contractdate")).substring(0, 19)
							+ "\",");
					strJson.append("\"amt\":\"" + Utils.nullToSpace(rs.getString("c_amt")) + "\",");

					strJson.append("\"user\":\"" + vct.get(vct.indexOf(Utils.nullToSpace(rs.getString("c_user"))) + 1)
							+ "\"},");
				}

				rs.close();
				stmt.close();
			}

			if (number > 0) {
				strJson.deleteCharAt(strJson.length() - 1);
			}

			strJson.append("]}");
		}

		catch (Exception ex) {
			System.out.println("CalneTraSesBean-->getStatisticsForCalneTra-->strSql=" + strSql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean",
					"getStatisticsForCalneTra", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (conn != null) {
					manager.freeConnection("usr" + tenantID, conn);
				}
			} catch (Exception e) {
				throw new EJBException(e.getMessage());
			}
		}

		return JSONObject.parseObject(strJson.toString());
	}

}
