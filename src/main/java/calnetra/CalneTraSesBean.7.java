package calnetra;
import com.alibaba.fastjson.JSONObject;
import common.db.DBConnectionManager;
import common.db.DBManipulation1;
import common.log.Logger;
import common.utils.PrgForCstQry;
import common.utils.Utils;

import enterepknl.OptSesEJBBean;
import enterepknl.SysInfSesBean;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.ejb.EJBException;

public class CalneTraSesBean {

	DBConnectionManager manager = DBConnectionManager.getInstance();
	static Logger log = new Logger();
	String strCommonIP = "";
	String strCommonUser = "";

	private static boolean isComparisonOperator(String op){
		return ">".equals(op) || "<".equals(op) || "=".equals(op) || ">=".equals(op)
				|| "<=".equals(op) || "<>".equals(op) || "!=".equals(op);
	}

	//销售机会Echars图
	public com.alibaba.fastjson.JSONObject getStatisticsForCalneTraEchars(String tenantID,String creatstart,String creatend,String contractstart,String contractend,String symbol,String amt,String usrid ,String state,String type, String usr_id){
		StringBuffer result = new StringBuffer();
		Connection conn = null;
		java.sql.Date dateTime = null;
		String strSql = "";
		String createnddate = "";
		String conenddate = "";
		String tempsql = "";
		try{
			if(tenantID==null || tenantID.equals(""))
				tenantID = "DBA";


			OptSesEJBBean optSesEJB = new OptSesEJBBean();
			boolean isCn = "zh-cn".equals(Utils.nullToSpace(optSesEJB.getOptUsrSet(tenantID, usr_id, "LANGUAGEFLG")));

			conn = manager.getConnection("usr",tenantID);
			List<String> params = new ArrayList<String>();

			if(!creatend.equals("")){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date timeDate = null;
				try {
					timeDate = sdf.parse(creatend);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				java.sql.Date dateTime1 = new java.sql.Date(timeDate.getTime());
				dateTime = dateTime1;
				int days = 1;
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(dateTime);
				cal.add(Calendar.DATE,days);
				Date d = cal.getTime();
				DateFormat df = DateFormat.getDateInstance();
				createnddate = df.format(d);
			}
			if(!contractend.equals("")){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date timeDate = null;
				try {
					timeDate = sdf.parse(contractend);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				java.sql.Date dateTime1 = new java.sql.Date(timeDate.getTime());
				dateTime = dateTime1;
				int days = 1;
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(dateTime);
				cal.add(Calendar.DATE,days);
				Date d = cal.getTime();
				DateFormat df = DateFormat.getDateInstance();
				conenddate = df.format(d);
			}

			if(!creatstart.equals("")){
				tempsql = " and q.c_createdate>?";
				params.add(creatstart);
			}
			if(!createnddate.equals("")){
				tempsql += " and q.c_createdate<?";
				params.add(createnddate);
			}
			if(!contractstart.equals("")){
				tempsql += " and q.c_contractdate>?";
				params.add(contractstart);
			}
			if(!conenddate.equals("")){
				tempsql += " and q.c_contractdate<?";
				params.add(conenddate);
			}
			if(!amt.equals("")){
				if(symbol.equals(""))
					symbol = ">";
				if(!isComparisonOperator(symbol))
					throw new EJBException("Invalid comparison operator: "+symbol);
				tempsql += " and q.c_amt"+symbol+"?";
				params.add(amt);
			}
			if(!usrid.equals("")){
				tempsql += " and q.c_user=?";
				params.add(usrid);
			}

			//----------客户关系权限
			String prvlg = PrgForCstQry.getCustomQryPrilege(tenantID, usr_id);



			int i = 0;

			result.append("{\"tuo_sale_from\":{\"saleOri\":[");

			if(type.equals("stage")){
				strSql = " SELECT sum(q.c_amt) as amt,count(q.c_stageid) as total, q.c_stageid ,p.c_name as name FROM "+tenantID+".tba_calnetra as q,tba_salestage as p where q.c_stageid = p.c_id "+tempsql+prvlg.replaceFirst("c_gesnum", "q.c_gesnum") +"  group by q.c_stageid,p.c_name,p.c_order order by p.c_order ";
			}else if(type.equals("month")){
				strSql = " SELECT sum(q.c_amt) as amt,count(q.c_stageid) as total,substring(q.c_createdate,0,7) as name FROM "+tenantID+".tba_calnetra as q where c_stageid in ( SELECT c_id FROM "+tenantID+".tba_salestage ) "+tempsql+prvlg.replaceFirst("c_gesnum", "q.c_gesnum") +" group by name order by name ";
			}else if(type.equals("person")){
				strSql = " SELECT sum(c_amt) as amt,count(c_stageid) as total,c_user as name FROM "+tenantID+".tba_calnetra as q where c_stageid in ( SELECT c_id FROM "+tenantID+".tba_salestage ) "+tempsql+prvlg.replaceFirst("c_gesnum", "q.c_gesnum") +" group by name order by name ";
			}

			PreparedStatement stmt = conn.prepareStatement(strSql,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			for (int p = 0; p < params.size(); p++) {
				stmt.setString(p+1, params.get(p));
			}
			ResultSet rs = stmt.executeQuery();

			while (rs.next()) {
				result.append("[\""+(rs.getString("name")==null?"":rs.getString("name").trim())+"\",\""+(rs.getString("total")==null?"":rs.getString("total").trim())+"\",\""+
						(rs.getString("amt")==null?"":rs.getString("amt").trim())+"\"],");
			}

			rs.last();
			int rsSize = rs.getRow();
			if ( rsSize > 0 )
			    result.deleteCharAt(result.length()-1);

			result.append("]}}");

			stmt.close();
			rs.close();
		}catch(Exception ex){
			System.out.println("CalneTraSesBean-->getStatisticsForCalneTraEchars-->strSql="+strSql);
			log.writeLog("ERROR",this.strCommonIP,this.strCommonUser,"getStatisticsForCalneTraEchars","getStatisticsForCalneTraEchars",ex.getMessage());
			throw new EJBException(ex.getMessage());
		}finally{
			try{
				if (conn != null) manager.freeConnection("usr"+tenantID,conn);
			}catch(Exception e){
				throw new EJBException(e.getMessage());
			}
		}
		return JSONObject.parseObject(result.toString());
	}


	//跟踪回显销售机会信息
	public void updateTheFollInfo(String tenantID,String maxId,String trk_id){
		DBManipulation1 dbManipulation = null;
		String strSql = null;
		try{
			if(tenantID==null || tenantID.equals(""))
				tenantID = "DBA";
			dbManipulation = new DBManipulation1("usr",tenantID);
			strSql = "update "+tenantID+".tbr_gestrk set c_salechanceid='"+maxId+"' where c_id ='"+trk_id+"'";
			dbManipulation.execUpdate(strSql);
		}catch(Exception e){
			System.err.println("CalneTraSesBean.updateTheFollInfo().Sql="+strSql);
			throw new EJBException(e);
		}finally{
			try{
				dbManipulation.disConnect();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取部门及人员信息（根级为"all"）
	 * @param tenantID
	 * @return
	 */
	private Collection getDptAndStfInfo(String tenantID){
		Connection conn = null;
		String strSql = "";
		Vector vct = new Vector();
		try{
			String strdptcod = "";
			if(tenantID==null || tenantID.equals(""))
				tenantID = "DBA";
			SysInfSesBean sysinfSes = new SysInfSesBean();
			vct.add("all");
			vct.add(sysinfSes.getOneCstNam(tenantID,"EnterCRM"));
			vct.add("dpt");
			vct.add("0");

			conn = manager.getConnection("usr",tenantID);
			Statement stmt = conn.createStatement();

			strSql = " SELECT a.c_dptcod,a.c_dptnam,b.c_stfnum,b.c_stfnam FROM "+tenantID+".ta_dptcod as a "
					+" left join  "+tenantID+".ta_stfcod as b on b.c_dptnum = a.c_dptcod "
					+" WHERE b.c_ex1='Y' AND b.c_mrk='Y' AND isnull(b.c_stfnam,'')<>'' AND a.c_mrk='Y' ORDER BY c_dptcod ASC,c_stfnum ASC ";

			ResultSet rs = stmt.executeQuery(strSql);

			while(rs.next()){
				String tmpdptcod = rs.getString("c_dptcod").trim();
				int level = tmpdptcod.length()/4;
				if(tmpdptcod.equals(strdptcod)){
					vct.add(rs.getString("c_stfnum").trim());
					vct.add(rs.getString("c_stfnam").trim());
					vct.add("stf");
					vct.add(Integer.toString(level+1));
				}else{
					vct.add(tmpdptcod);
					vct.add(rs.getString("c_dptnam").trim());
					vct.add("dpt");
					vct.add(Integer.toString(level));
					vct.add(rs.getString("c_stfnum").trim());
					vct.add(rs.getString("c_stfnam").trim());
					vct.add("stf");
					vct.add(Integer.toString(level+1));
				}

				strdptcod = tmpdptcod;
			}

			rs.close();
			stmt.close();
		}catch(Exception ex){
			System.out.println("CalneTraSesBean-->getDptAndStfInfo-->strSql："+strSql);
			log.writeLog("ERROR",this.strCommonIP,this.strCommonUser,"CalneTraSesBean","getDptAndStfInfo",ex.getMessage());
			throw new EJBException(ex.getMessage());
		}finally{
			try{
				if (conn != null) manager.freeConnection("usr"+tenantID,conn);
			}catch(Exception e){
				throw new EJBException(e.getMessage());
			}
		}

		return vct;
	}


	/***
	 * 按照年月排序
	 * @param tenantID
	 * @param startyearmonth 开始年月
	 * @param endyearmonth 结束年月
	 * @param countmonth 要计算的开始结束年月的月份差
	 * @return
	 */
	private Collection getSalesTargetsSortDate(String tenantID,String startyearmonth,String endyearmonth,int countmonth){
		Vector vct = new Vector();
		try{
			//			 定义要计算的年月的基本变量
			String start = startyearmonth;
			if(!start.equals("")){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
				Date timeDate = null;
				try {
					timeDate = sdf.parse(start);//日期
				} catch (ParseException e) {
					e.printStackTrace();
				}
				java.sql.Date dateTime = new java.sql.Date(timeDate.getTime());
				int m = 0;
				String yearmonth = "";
				int count = 0;
				while(true){
					if(yearmonth.equals(endyearmonth)){
						break;
					}
					GregorianCalendar call = new GregorianCalendar();
					call.setTime(dateTime);
					call.add(Calendar.MONTH, m);
					Date dd = call.getTime();
					DateFormat dff = DateFormat.getDateInstance();
					yearmonth = dff.format(dd);
					yearmonth = yearmonth.substring(0,yearmonth.lastIndexOf("-"));
					String strYear = yearmonth.substring(0,yearmonth.lastIndexOf("-"));
					String strMonth = yearmonth.substring(yearmonth.lastIndexOf("-")+1,yearmonth.length());
					vct.add(yearmonth);
					vct.add(strYear);
					vct.add(strMonth);
					m++;
					count ++;
					if(count==countmonth){
						break;
					}
				}
			}
		}catch(Exception ex){
			log.writeLog("ERROR",this.strCommonIP,this.strCommonUser,"CalneTraSesBean","getSalesTargetsSortDate",ex.getMessage());
			throw new EJBException(ex.getMessage());
		}

		return vct;
	}


	public HashMap getSalesTargetsInfo(String tenantID, String usr_id,String sYear,String sMonth,String eYear,String eMonth){
		HashMap hm = new HashMap();
		Connection conn = null;
		String strSql = "";
		StringBuffer strXML = new StringBuffer();

		StringBuffer strHeadXML = new StringBuffer();
		StringBuffer strDataXML = new StringBuffer();
		try{
			if(tenantID==null || tenantID.equals(""))
				tenantID = "DBA";


			String sYearMonth = sYear+"-"+sMonth;
			String eYearMonth = eYear+"-"+eMonth;


			OptSesEJBBean optSesEJB = new OptSesEJBBean();
			boolean isCn = "zh-cn".equals(Utils.nullToSpace(optSesEJB.getOptUsrSet(tenantID, usr_id, "LANGUAGEFLG")));


			Vector vctSortDate = null;
			if(!sYear.equals("") && !sMonth.equals("")){ //如果有选择开始的年月份
				//如果有选择结束的年月份
				if(!eYear.equals("") && !"".equals(eMonth)){
					vctSortDate = new Vector(getSalesTargetsSortDate(tenantID,sYearMonth,eYearMonth,12));
				}else{
					vctSortDate = new Vector(getSalesTargetsSortDate(tenantID,sYearMonth,eYearMonth,2));
				}
			}else{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M");

				sYearMonth = sdf.format(new Date()).toString();

				vctSortDate = new Vector(getSalesTargetsSortDate(tenantID,sYearMonth,eYearMonth,2));
			}

			Vector vctDptAndStf = new Vector(getDptAndStfInfo(tenantID));

			strXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			strXML.append("<root>");
			strXML.append("<metadata category=\"grid\">");
			strXML.append("<rows>");

			strXML.append("<head>");
			if(vctSortDate.size()>0){
				String headParam = "";
				String rowcout1 = "";
				String rowcout2 = "";
				String rowcout3 = "";

				strHeadXML.append("<column type=\"ro\" id=\"name\" color=\"#C9DDF2\" align=\"left\" sort=\"na\" width=\"200\">"+(isCn?"用户":"User")+"</column>");
				for (int i = 0; i < vctSortDate.size(); i+=3) {
					headParam += (isCn?",合同额,回款额,客户数":",Contract Amount,Withdrawal Amount,Customer Counts");
					String tmpYearMonth=vctSortDate.get(i).toString().trim();
					if(rowcout1.equals("")){
						rowcout1 = "c"+Integer.toString(i+1);
					}else{
						rowcout1 += "+c"+Integer.toString(i+1);
					}
					if(rowcout2.equals("")){
						rowcout2 = "c"+Integer.toString(i+2);
					}else{
						rowcout2 += "+c"+Integer.toString(i+2);
					}
					if(rowcout3.equals("")){
						rowcout3 = "c"+Integer.toString(i+3);
					}else{
						rowcout3 += "+c"+Integer.toString(i+3);
					}
					strHeadXML.append("<column id=\"hte|"+tmpYearMonth+"\" align=\"right\" sort=\"na\" width=\"60\" type=\"num\" >"+tmpYearMonth+"</column>");
					strHeadXML.append("<column id=\"hke|"+tmpYearMonth+"\" align=\"right\" sort=\"na\" width=\"60\" type=\"num\" >#cspan</column>");
					strHeadXML.append("<column id=\"khs|"+tmpYearMonth+"\" align=\"right\" sort=\"na\" width=\"60\" type=\"num\" >#cspan</column>");
				}

				strHeadXML.append("<column id=\"chte\" align=\"right\" sort=\"na\" width=\"60\" color=\"#C9DDF2\" type=\"num[="+rowcout1+"]\">"+(isCn?"合计":"Total")+"</column>");
				strHeadXML.append("<column id=\"chke\" align=\"right\" sort=\"na\" width=\"60\" color=\"#C9DDF2\" type=\"num[="+rowcout2+"]\">#cspan</column>");
				strHeadXML.append("<column id=\"ckhs\" align=\"right\" sort=\"na\" width=\"60\" color=\"#C9DDF2\" type=\"num[="+rowcout3+"]\">#cspan</column>");

				strHeadXML.append("<beforeInit>");
				strHeadXML.append("<call command=\"attachHeader\">");
				strHeadXML.append("<param><![CDATA[#rspan,"+(isCn?"合同额,回款额,客户数":"Contract Amount,Withdrawal Amount,Customer Counts")+headParam+"]]></param>");
				strHeadXML.append("</call>");
				strHeadXML.append("</beforeInit>");

			}
			conn = manager.getConnection("usr",tenantID);
			Statement stmt = conn.createStatement();

			if(vctDptAndStf.size()>0){
				for (int i = 0; i < vctDptAndStf.size(); i+=4) {
					String stfnum = vctDptAndStf.get(i).toString().trim();
					String stfnam = vctDptAndStf.get(i+1).toString().trim();
					String type = vctDptAndStf.get(i+2).toString().trim();
					String position = vctDptAndStf.get(i+3).toString().trim();
					for (int k = 0; k < Integer.valueOf(position); k++) {
						stfnam="&nbsp;&nbsp;"+stfnam;
					}
					if(vctSortDate.size()>0){
						strDataXML.append("<row id=\""+stfnum+"|"+type+"\">"); //type--->dpt:部门；stf：人员
						strDataXML.append("<cell><![CDATA["+stfnam+"]]></cell>");
						for (int j = 0; j < vctSortDate.size(); j+=3) {
							//查询这个人员或部门某年某月的数据
							strSql = " SELECT * FROM "+tenantID+".tba_salestarget where c_stfnum='"+stfnum+"' and c_type='"+type+"' "
									+ " and c_year="+vctSortDate.get(j+1).toString().trim()+" and c_month="+vctSortDate.get(j+2).toString().trim()+"  ";

							ResultSet rs = stmt.executeQuery(strSql);

							if(rs.next()){
								strDataXML.append("<cell>"+(rs.getString("c_contractamt")==null?"":rs.getString("c_contractamt").trim())+"</cell>");
								strDataXML.append("<cell>"+(rs.getString("c_paymentamt")==null?"":rs.getString("c_paymentamt").trim())+"</cell>");
								strDataXML.append("<cell>"+(rs.getString("c_customeramt")==null?"":rs.getString("c_customeramt").trim())+"</cell>");
							}else{
								strDataXML.append("<cell></cell>");
								strDataXML.append("<cell></cell>");
								strDataXML.append("<cell></cell>");
							}
							rs.close();
						}
						strDataXML.append("<cell></cell>");
						strDataXML.append("<cell></cell>");
						strDataXML.append("<cell></cell>");
						strDataXML.append("</row>");
					}
				}
			}

			stmt.close();

			strXML.append(strHeadXML); //表头动态拼
			strXML.append("</head>");
			strXML.append(strDataXML); //数据的动态拼
			strXML.append("</rows>");
			strXML.append("</metadata>");
			strXML.append("</root>");

			hm.put("strXML", strXML);
		}catch(Exception ex){
			System.err.println("CalneTraSesBean-->getSalesTargetsInfo-->strSql="+strSql);
			throw new EJBException(ex.getMessage());
		}finally{
			try{
				if (conn != null) manager.freeConnection("usr"+tenantID,conn);
			}catch(Exception e){
				throw new EJBException(e.getMessage());
			}
		}
		return hm;
	}

}
