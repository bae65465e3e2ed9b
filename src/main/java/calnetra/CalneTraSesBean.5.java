package calnetra;

import com.alibaba.fastjson.JSON;
import common.db.DBConnectionManager;
import common.db.DBManipulation1;
import common.log.Logger;

import enterepknl.OptSesEJBBean;
import enterepknl.UsrPrmSesEJBBean;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.ejb.EJBException;

public class CalneTraSesBean {
    DBConnectionManager manager = DBConnectionManager.getInstance();
    static Logger log = new Logger();
    String strCommonIP = "";
    String strCommonUser = "";

     private String getGesnam(String strUserDBid, String strGesnum) {
        Connection conn = null;
        String strSql = "";
        String gesnam = "";
        try {
            conn = manager.getConnection("usr", strUserDBid);
            strSql = " SELECT c_gesnam FROM " + strUserDBid + ".tba_gescod where c_gesnum=? ";
            PreparedStatement stat = conn.prepareStatement(strSql);
            stat.setString(1, strGesnum);
            ResultSet rsSET = stat.executeQuery();
            while (rsSET.next()) {
                gesnam = rsSET.getString("c_gesnam").trim();
            }
            rsSET.close();
            stat.close();
        } catch (Exception ex) {
            System.out.println("CalneTraSesBean-->getGesnam-->SQL：" + strSql);
            log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", "getGesnam", ex.getMessage());
            throw new EJBException(ex.getMessage());
        } finally {
            try {
                if (conn != null) {
                    manager.freeConnection("usr"+strUserDBid, conn);
                }
            } catch (Exception ex) {
                throw new EJBException(ex.getMessage());
            }
        }
        return gesnam;
    }

    private String getStfnam(String strUserDBid, String strUserID) {
        Connection conn = null;
        String strSql = "";
        String stfnam = "";
        try {
            conn = manager.getConnection("enter", strUserDBid);
            strSql = " SELECT c_nam FROM " + strUserDBid + ".ts_usr where c_id=? ";
            PreparedStatement stat = conn.prepareStatement(strSql);
            stat.setString(1, strUserID);
            ResultSet rsSET = stat.executeQuery();
            while (rsSET.next()) {
                stfnam = rsSET.getString("c_nam").trim();
            }
            rsSET.close();
            stat.close();
        } catch (Exception ex) {
            System.out.println("CalneTraSesBean-->getStfnam-->SQL：" + strSql);
            log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", "getStfnam", ex.getMessage());
            throw new EJBException(ex.getMessage());
        } finally {
            try {
                if (conn != null) {
                    manager.freeConnection("enter"+strUserDBid, conn);
                }
            } catch (Exception ex) {
                throw new EJBException(ex.getMessage());
            }
        }
        return stfnam;
    }

    private ArrayList getUseridForStfnum(String strUserDBid, String stfnum) {
        Connection conn = null;
        String strSql = "";
        ArrayList al_Tmp = new ArrayList();
        try {
            conn = manager.getConnection("enter", strUserDBid);
            strSql = " SELECT c_id,isnull(c_nam,'') as c_nam FROM " + strUserDBid + ".ts_usr where c_stf_id=? ";

            PreparedStatement stat = conn.prepareStatement(strSql);
            stat.setString(1, stfnum);
            ResultSet rsSET = stat.executeQuery();
            while (rsSET.next()) {
                al_Tmp.add(rsSET.getString("c_id").trim());
                al_Tmp.add(rsSET.getString("c_nam").trim());
            }
            rsSET.close();
            stat.close();
        } catch (Exception ex) {
            System.out.println("CalneTraSesBean-->getUseridForStfnum-->SQL：" + strSql);
            log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", "getUseridForStfnum", ex.getMessage());
            throw new EJBException(ex.getMessage());
        } finally {
            try {
                if (conn != null) {
                    manager.freeConnection("enter"+strUserDBid, conn);
                }
            } catch (Exception ex) {
                throw new EJBException(ex.getMessage());
            }
        }
        return al_Tmp;
    }

    /*
        flg为Y时: 用户有跟踪全部项目(watalltrk)权限则返回Y
        否则: 多部门业务员管理模式返回M
        其余返回N
    */
    private String getCustOrMultiManageflg(String strUserDBid ,String id,String flg){
       String flag = "N";
       try{
            UsrPrmSesEJBBean usrPrmSesEJB = new UsrPrmSesEJBBean();
            OptSesEJBBean optSesEJB = new OptSesEJBBean();
            // watalltrk    跟踪全部项目
            if(flg.equals("Y")){
                Vector v=(Vector)usrPrmSesEJB.getSubPrmGrpOrUsrDtl(strUserDBid,"watalltrk", new Character('U'));
                for(int h=0; h< v.size(); h++){
                    String usrid = v.get(h).toString().trim();
                    if (usrid.equals(id)) {
                        flag = "Y";
                        break;
                    }
                }
                return flag;
            }else{//多部门模式
                String dptadminfalg=optSesEJB.getOptVal(strUserDBid,"PURADMINMODE");
                if (dptadminfalg == null) {
                   dptadminfalg = "";
                }
                if(dptadminfalg.equals("M")){
                    flag = "M";
                }
                return flag;
            }
       }catch (Exception ex) {
            log.writeLog("ERROR",strCommonIP,strCommonUser,"CalneTraSesBean","getCustOrMultiManageflg",ex.getMessage());
            throw new EJBException(ex.getMessage());
       }
    }

    private String getDptInfoManage(String strDBName, String userId) {
        DBManipulation1 DBManipulation11 = null;
        String dptcod = "";
        String strSql = "";
        try {
            if (strDBName == null || strDBName.equals("")) {
                strDBName = "DBA";
            }
            // 取出集合
            DBManipulation11 = new DBManipulation1("usr", strDBName);
            String tmpdptcpd = "";
            userId = userId.trim().replace("'", "''");
            strSql = "select * from " + strDBName + ".ta_dptcod where c_clientmanager='" + userId + "'" + " or c_clientmanager like '" + userId + ";%'" + " or c_clientmanager like '%;" + userId + ";%'"
                    + " or c_clientmanager like '%;" + userId + "' ";
            ArrayList al = DBManipulation11.execSQL(strSql, 15);
            if (al.size() > 0) {
                for (int i = 0; i < al.size(); i++) {
                    ArrayList al2 = (ArrayList) al.get(i);
                    if (al2.get(0) == null) {
                        tmpdptcpd = "";
                    } else {
                        tmpdptcpd = (al2.get(0)).toString().trim();
                    }
                    dptcod = dptcod + tmpdptcpd + ";";
                }
            }
            if (dptcod.length() >= 1) {
                dptcod = dptcod.substring(0, dptcod.length() - 1);
            }
        } catch (Exception ex) {
            System.out.println("CalneTraSesBean-->getDptInfoManage-->SQL："+strSql);
            log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", "getDptInfoManage", strSql);
            throw new EJBException(ex.getMessage());
        } finally {
            try {
                DBManipulation11.disConnect();
            } catch (Exception ex) {
                throw new EJBException(ex.getMessage());
            }
        }
        return dptcod;
    }

    /*
    根据一个或者多个部门编码,获取这些部门下的人员,并返回人员user id字串
    输入参数:
    dptnum:  多个部门以分号分隔
     */
    private String getUsrIdStrByMoreDptnum(String strDBName, String dptnum) {
        DBManipulation1 dbManipulation = null;
        Connection conn = null;
        ArrayList al_Tmp = new ArrayList();
        ArrayList al_Tmp2 = new ArrayList();
        ArrayList al_Stfnum = new ArrayList();
        String strSql = "";
        String tmpstrSql = "";
        String Strsftnum = "";
        String strusrID = "";
        try {
            if (strDBName == null || strDBName.equals("")) {
                strDBName = "DBA";
            }
            dbManipulation = new DBManipulation1("usr", strDBName);
            strSql = " SELECT c_stfnum "
                    + " FROM " + strDBName + ".ta_stfcod " +
                    "where  c_mrk='Y' AND c_ex1='Y' ";
            int j = 0;
            StringTokenizer st = new StringTokenizer(dptnum, ";");
            while (st.hasMoreTokens()) {
                String tmpdptnum = st.nextToken().replace("'", "''");
                if (!tmpdptnum.equals("")) {
                    if (j == 0) {
                        tmpstrSql += " c_dptnum like  '" + tmpdptnum + "%' ";
                    } else {
                        tmpstrSql += " or  c_dptnum like  '" + tmpdptnum + "%' ";
                    }
                    j++;
                }
            }
            if (!tmpstrSql.equals("")) {
                strSql += " and  ( " + tmpstrSql + " ) ";
            }

            al_Tmp = dbManipulation.execSQL(strSql, 1);
            Iterator it = al_Tmp.iterator();
            while (it.hasNext()) {
                al_Tmp2 = (ArrayList) it.next();
                String tmpstfnum = "";
                if (al_Tmp2.get(0) == null) {
                    tmpstfnum = "";
                } else {
                    tmpstfnum = al_Tmp2.get(0).toString().trim();
                }
                if (!tmpstfnum.equals("")) {
                    al_Stfnum.add(tmpstfnum);
                    Strsftnum = Strsftnum + "?,";
                }
            }
            if (Strsftnum.length() >= 1) {
                Strsftnum = Strsftnum.substring(0, Strsftnum.length() - 1);
            }
            //再通过员工编码获取此员工的user id
            if (!Strsftnum.equals("")) {
                conn = manager.getConnection("enter", strDBName);
                strSql = " SELECT c_id,c_nam,c_stf_id FROM " + strDBName + ".ts_usr where c_stf_id in(" + Strsftnum + ") ";
                PreparedStatement stat = conn.prepareStatement(strSql);
                for (int k = 0; k < al_Stfnum.size(); k++) {
                    stat.setString(k + 1, (String) al_Stfnum.get(k));
                }
                ResultSet rsSET = stat.executeQuery();
                while (rsSET.next()) {
                    String tmpstruseID = "";
                    tmpstruseID = rsSET.getString("c_id").toString().trim();
                    if (!tmpstruseID.equals("")) {
                        strusrID = strusrID + "'" + tmpstruseID.replace("'", "''") + "',";
                    }
                }
                if (strusrID.length() >= 1) {
                    strusrID = strusrID.substring(0, strusrID.length() - 1);
                }
                rsSET.close();
                stat.close();
            }
        } catch (Exception ex) {
            System.out.println("error in CalneTraSesBean-->getUsrIdStrByMoreDptnum,sql:" + strSql);
            log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", "getUsrIdStrByMoreDptnum", strSql);
            throw new EJBException(ex.getMessage());
        } finally {
            try {
                if (conn != null) {
                    manager.freeConnection("enter" + strDBName, conn);
                }
                dbManipulation.disConnect();
            } catch (Exception ex) {
                throw new EJBException(ex.getMessage());
            }
        }
        return strusrID;
    }

	/**
	 * 获取商机的推进历史
	 * @param strDBName 数据库
	 * @param c_id 商机ID
	 * @return 推进历史
	 */
	public StringBuffer getChanceHistory(String strDBName, String c_id) {
		Connection conn = null;
		String strSql = "";
        StringBuffer strXML = new StringBuffer();
		try {
			if (strDBName == null || strDBName.equals("")) {
				strDBName = "DBA";
			}
			conn = manager.getConnection("usr", strDBName);
            strXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            strXML.append("<rows>");
            strSql = "select substring(c_stagedate,0,10) as c_stagedate,c_name,a.c_possibility,a.c_remark from "+strDBName+".tba_salepropulsion as a,"+strDBName+".tba_salestage as b where c_salechanceid=? and a.c_salestageid=b.c_id order by b.c_order";
			PreparedStatement stat = conn.prepareStatement(strSql);
			stat.setString(1, c_id);
            ResultSet rsSET = stat.executeQuery();
			while (rsSET.next()) {
                strXML.append("<row>");
                strXML.append("<stagedate><![CDATA[").append((rsSET.getString("c_stagedate") == null ? "" : rsSET.getString("c_stagedate"))).append("]]></stagedate>");
                strXML.append("<name><![CDATA[").append((rsSET.getString("c_name") == null ? "" : rsSET.getString("c_name"))).append("]]></name>");
                strXML.append("<possibility><![CDATA[").append((rsSET.getString("c_possibility") == null ? "" : rsSET.getString("c_possibility")+"%")).append("]]></possibility>");
                strXML.append("<remark><![CDATA[").append((rsSET.getString("c_remark") == null ? "" : rsSET.getString("c_remark"))).append("]]></remark>");
                strXML.append("</row>");
			}
            rsSET.close();
			stat.close();
			strXML.append("</rows>");
		} catch (Exception ex) {
            System.err.println("CalneTraSesBean-->getChanceHistory-->strSql=" + strSql);
            throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (conn != null) {
					manager.freeConnection("usr" + strDBName, conn);
				}
			} catch (Exception ex) {
				throw new EJBException(ex.getMessage());
			}
		}
		return strXML;
    }
	
	/**
	 * 获取商机的推进历史(JSON)
	 * @param strDBName 数据库
	 * @param c_id 商机ID
	 * @return 推进历史
	 */
	public String getChanceHistoryNew(String strDBName, String c_id) {
		Connection conn = null;
		String strSql = "";
        String result = "";
		try {
			if (strDBName == null || strDBName.equals("")) {
				strDBName = "DBA";
			}
			conn = manager.getConnection("usr", strDBName);
            strSql = "select substring(c_stagedate,0,10) as c_stagedate,c_name,a.c_possibility,a.c_remark from "+strDBName+".tba_salepropulsion as a,"+strDBName+".tba_salestage as b where c_salechanceid=? and a.c_salestageid=b.c_id order by b.c_order";
			PreparedStatement stat = conn.prepareStatement(strSql);
			stat.setString(1, c_id);
            
            List<Map<String,String>> list = new ArrayList<Map<String,String>>();
            Map<String,String> map;
            ResultSet rsSET = stat.executeQuery();
			while (rsSET.next()) {
				map = new HashMap<String,String>();
				
				map.put("c_stagedate", (rsSET.getString("c_stagedate") == null ? "" : rsSET.getString("c_stagedate")));
				map.put("c_name", (rsSET.getString("c_name") == null ? "" : rsSET.getString("c_name")));
				map.put("c_possibility", (rsSET.getString("c_possibility") == null ? "" : rsSET.getString("c_possibility")+"%"));
				map.put("c_remark", (rsSET.getString("c_remark") == null ? "" : rsSET.getString("c_remark")));
				list.add(map);
			}
            rsSET.close();
			stat.close();

            result = JSON.toJSONString(list);
		} catch (Exception ex) {
            System.err.println("CalneTraSesBean-->getChanceHistory-->strSql=" + strSql);
            throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (conn != null) {
					manager.freeConnection("usr" + strDBName, conn);
				}
			} catch (Exception ex) {
				throw new EJBException(ex.getMessage());
			}
		}
		return result.toString();
    }

	/**
	 * 获取商机推进阶段
	 * @param strDBName 数据库
	 * @return al
	 */
	public ArrayList getStageList(String strDBName) {
		if (strDBName == null || strDBName.equals("")) {
			strDBName = "DBA";
		}
		String strSql = " select c_id,c_name,c_possibility "
				+ " from " + strDBName + ".tba_salestage order by c_order";
		Connection conn = null;
		ArrayList al = new ArrayList();
		try {
			conn = manager.getConnection("usr", strDBName);
			Statement stat = conn.createStatement();
			ResultSet rsSET = stat.executeQuery(strSql);

			while (rsSET.next()) {
				al.add(rsSET.getString(1));
				al.add(rsSET.getString(2));
				al.add(rsSET.getString(3));
			}
			rsSET.close();
		} catch (Exception e) {
            System.err.println("CalneTraSesBean-->getStageList-->strSql=" + strSql);
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					manager.freeConnection("usr" + strDBName, conn);
				}
			} catch (Exception ex) {
				throw new EJBException(ex.getMessage());
			}
		}
		return al;
	}
}
